package org.welvelix.social.core.jpa.search;

import static org.welvelix.social.core.relationship.model.Relationship.Type.CONFIRMED;
import static org.welvelix.social.core.relationship.model.Relationship.Type.PENDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.PeopleDirectoryFilter;
import io.melbetro.social.translation.service.TranslationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.search.es.client.ElasticIndexingAuditTrail;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the people directory filtering against a live Elasticsearch instance:
 * profiles are indexed through {@link ProfileIndexingServiceConnector} and
 * searched through {@link ProfileSearchConnector}.
 */
public class ProfileDirectoryFilterElasticsearchIT {

  /**
   * Set this system property to target another cluster.
   */
  private static final String                 ES_URL             =
                                                     System.getProperty("exo.es.search.server.url",
                                                                        "http://127.0.0.1:9200");

  /**
   * A timestamped name puts each run on a fresh index, which is deleted again after the class.
   */
  private static final String                 INDEX              =
                                                     "profile_directory_it_" + System.currentTimeMillis();

  private static final HttpClient             HTTP               = HttpClient.newHttpClient();

  private static final String                 DEPARTMENT         = "department";

  private static final String                 LANGUAGES          = "skills.lang";

  private static final long                   DEPARTMENT_ID      = 1;

  private static final long                   POSITION_ID        = 3;

  private static final String                 CPP_USER           = "2001";

  private static final String                 RD_USER            = "2002";

  private static final String                 DOT_USER           = "2003";

  private static final String                 NOT_DOT_USER       = "2004";

  private static final String                 HR_USER            = "2005";

  private static final String                 HR_PARTNER_USER    = "2006";

  private static final String                 HIDDEN_USER        = "2007";

  private static final String                 QUOTE_USER         = "2008";

  private static final String                 PLAIN_MULTI_USER   = "2009";

  private static final String                 COMMA_MULTI_USER   = "2010";

  private static final String                 GUEST_USER         = "2020";

  private static final String                 SPACE_MATE_USER    = "2021";

  private static final String                 CONNECTED_USER     = "2022";

  private static final String                 PENDING_USER       = "2023";

  private static final String                 NESTED_MATE_USER   = "2024";

  private static final String                 ORG_MATE_USER      = "2025";

  private static final String                 SUB_MATE_USER      = "2026";

  private static final String                 HR_GROUP           = "/organization/hr";

  private static final String                 PARIS_GROUP        = "/spaces/paris";

  private static final String                 LAB_SPACE          = "/spaces/lab";

  private static final String                 LAB_UNIT           = "/organization/lab";

  private static ProfileSearchConnector       searchConnector;

  @BeforeClass
  public static void indexProfiles() throws Exception {
    // Ids 1 and 3 are the ones HIDDEN_USER hides; only skills.lang is multi-valued.
    List<ProfilePropertySetting> settings = List.of(setting(DEPARTMENT_ID, DEPARTMENT, false),
                                                    setting(2, LANGUAGES, true),
                                                    setting(POSITION_ID, "position", false));

    ProfilePropertyService profilePropertyService = mock(ProfilePropertyService.class);
    when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    // The more specific stubbing is registered after the anyLong one and wins in Mockito. So only
    // HIDDEN_USER hides anything, namely department (id 1) and position (id 3).
    when(profilePropertyService.getHiddenProfilePropertyIds(anyLong())).thenReturn(new ArrayList<>());
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(HIDDEN_USER)))
                                                                                         .thenReturn(new
                                                                                                         ArrayList<>(List.of(DEPARTMENT_ID,
                                                                                                                             POSITION_ID)));

    IdentityManager identityManager = mock(IdentityManager.class);
    UserPermissionService userPermissionService = mock(UserPermissionService.class);
    // Any user without a stub below gets no permission tokens at all.
    when(userPermissionService.getPermissionTokens(anyString())).thenReturn(Collections.emptyList());
    when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member", "manager"));
    when(userPermissionService.getPermissionTokens("directory" + HR_USER)).thenReturn(List.of("member:" + HR_GROUP));
    // a manager still belongs to the group
    when(userPermissionService.getPermissionTokens("directory" + RD_USER))
                                                                          .thenReturn(List.of("manager:"
                                                                              + HR_GROUP + "/payroll"));
    when(userPermissionService.getPermissionTokens("directory" + DOT_USER))
                                                                           .thenReturn(List.of("inherited:member:"
                                                                               + HR_GROUP));
    // a group must be matched as a whole, not as a prefix of another one
    when(userPermissionService.getPermissionTokens("directory" + NOT_DOT_USER))
                                                                               .thenReturn(List.of("member:" + HR_GROUP
                                                                                   + "x"));
    // A wildcard membership type on the space group.
    when(userPermissionService.getPermissionTokens("directory" + CPP_USER)).thenReturn(List.of("*:" + PARIS_GROUP));
    when(userPermissionService.getPermissionTokens("directory" + GUEST_USER))
                                                                             .thenReturn(List.of("member:"
                                                                                 + "/platform/externals", "member:"
                                                                                 + LAB_SPACE, "member:" + LAB_UNIT));
    when(userPermissionService.getPermissionTokens("directory" + SPACE_MATE_USER))
                                                                                  .thenReturn(List.of("manager:"
                                                                                      + LAB_SPACE));
    // a member through an inherited membership
    when(userPermissionService.getPermissionTokens("directory" + NESTED_MATE_USER))
                                                                                   .thenReturn(List.of("inherited:member:"
                                                                                       + LAB_SPACE));
    // CONNECTED_USER and PENDING_USER share only /platform/users, so whatever the guest sees of
    // them comes from connections.
    when(userPermissionService.getPermissionTokens("directory" + CONNECTED_USER))
                                                                                 .thenReturn(List.of("member:"
                                                                                     + "/platform/users"));
    when(userPermissionService.getPermissionTokens("directory" + PENDING_USER))
                                                                               .thenReturn(List.of("member:"
                                                                                   + "/platform/users"));
    when(userPermissionService.getPermissionTokens("directory" + ORG_MATE_USER))
                                                                                .thenReturn(List.of("member:" + LAB_UNIT));
    when(userPermissionService.getPermissionTokens("directory" + SUB_MATE_USER))
                                                                                .thenReturn(List.of("member:" + LAB_SPACE
                                                                                    + "/sub"));

    ConnectionDAO connectionDAO = mock(ConnectionDAO.class);
    long guestId = Long.parseLong(GUEST_USER);
    // These stubs answer only offset 0 and limit 200. Any other paging gets Mockito's default
    // empty list, and the connection would not be seen.
    when(connectionDAO.getSenderIds(guestId, CONFIRMED, 0, 200)).thenReturn(List.of(Long.parseLong(CONNECTED_USER)));
    when(connectionDAO.getReceiverIds(Long.parseLong(CONNECTED_USER), CONFIRMED, 0, 200)).thenReturn(List.of(guestId));
    // a pending connection request
    when(connectionDAO.getSenderIds(guestId, PENDING, 0, 200)).thenReturn(List.of(Long.parseLong(PENDING_USER)));
    when(connectionDAO.getReceiverIds(Long.parseLong(PENDING_USER), PENDING, 0, 200)).thenReturn(List.of(guestId));

    Map<String, Identity> identities = new LinkedHashMap<>();
    identities.put(CPP_USER, identity(CPP_USER, "C++", List.of("a", "b"), null));
    identities.put(RD_USER, identity(RD_USER, "R&D", List.of("b", "c"), null));
    identities.put(DOT_USER, identity(DOT_USER, "a.b", List.of("(x)"), null));
    identities.put(NOT_DOT_USER, identity(NOT_DOT_USER, "aXb", List.of("x"), null));
    identities.put(HR_USER, identity(HR_USER, "HR", List.of(), "Engineer"));
    identities.put(HR_PARTNER_USER, identity(HR_PARTNER_USER, "HR Business Partner", List.of(), null));
    // Same department and position as HR_USER; only the hidden property ids differ. Any search
    // that lists HR_USER but not this profile therefore shows that hidden values stay out of
    // matching.
    identities.put(HIDDEN_USER, identity(HIDDEN_USER, "HR", List.of(), "Engineer"));
    identities.put(QUOTE_USER, identity(QUOTE_USER, "say \"hi\", Paris", List.of(), null));
    // A multi-valued attribute stored as a plain accented string rather than
    // as a list of values
    Identity plainMultiIdentity = identity(PLAIN_MULTI_USER, "Sales", List.of(), null);
    // identity() leaves skills.lang unset for an empty language list, so this plain string is the
    // only value.
    plainMultiIdentity.getProfile().setProperty(LANGUAGES, "Développement");
    identities.put(PLAIN_MULTI_USER, plainMultiIdentity);
    // A multi-valued attribute whose single stored value is a comma-separated
    // list
    identities.put(COMMA_MULTI_USER, identity(COMMA_MULTI_USER, "Sales", List.of("Paris, Berlin"), null));
    // These profiles all have department "Sales" and differ only by memberships and connections.
    for (String id : List.of(GUEST_USER, SPACE_MATE_USER, CONNECTED_USER, PENDING_USER, NESTED_MATE_USER, ORG_MATE_USER, SUB_MATE_USER)) {
      identities.put(id, identity(id, "Sales", List.of(), null));
    }
    // Identities are looked up by the plain numeric id, which is also the document id.
    identities.forEach((id, identity) -> when(identityManager.getIdentity(id)).thenReturn(identity));

    InitParams indexingParams = new InitParams();
    PropertiesParam indexingProperties = new PropertiesParam();
    indexingProperties.setName("constructor.params");
    indexingProperties.setProperty("index_alias", INDEX);
    indexingProperties.setProperty("index_current", INDEX);
    indexingParams.addParam(indexingProperties);

    ProfileIndexingServiceConnector indexingConnector =
                                                      new ProfileIndexingServiceConnector(indexingParams,
                                                                                          identityManager,
                                                                                          mock(IdentityDAO.class),
                                                                                          connectionDAO,
                                                                                          profilePropertyService,
                                                                                          mock(TranslationService.class),
                                                                                          mock(UserACL.class),
                                                                                          userPermissionService);
    // The index is created with the connector's own mapping before any document is written, so no
    // field is mapped dynamically from the first document.
    send("PUT", "/" + INDEX,
         "{\"settings\": " + indexSettings() + ", \"mappings\": " + indexingConnector.getMapping() + "}");
    for (String id : identities.keySet()) {
      // refresh=wait_for holds each PUT until the document is searchable, so no test runs before
      // its profiles can be found.
      send("PUT", "/" + INDEX + "/_doc/" + id + "?refresh=wait_for", indexingConnector.create(id).toJSON());
    }

    InitParams searchParams = new InitParams();
    PropertiesParam searchProperties = new PropertiesParam();
    searchProperties.setName("constructor.params");
    // The search side reads the same index the indexing connector writes as both alias and current
    // index.
    searchProperties.setProperty("index", INDEX);
    searchParams.addParam(searchProperties);
    searchConnector = new ProfileSearchConnector(searchParams,
                                                 new ElasticSearchingClient(new ElasticIndexingAuditTrail()),
                                                 profilePropertyService,
                                                 userPermissionService);
  }

  @AfterClass
  public static void deleteIndex() throws Exception {
    // Removes this run's index.
    send("DELETE", "/" + INDEX, null);
  }

  @Test
  public void testSingleValuedAttributeIsMatchedExactly() {
    // HR_PARTNER_USER's department merely contains the searched one
    assertListed(Map.of(DEPARTMENT, List.of("C++")), CPP_USER);
    assertListed(Map.of(DEPARTMENT, List.of("R&D")), RD_USER);
    assertListed(Map.of(DEPARTMENT, List.of("a.b")), DOT_USER);
    assertListed(Map.of(DEPARTMENT, List.of("say \"hi\", Paris")), QUOTE_USER);
    assertListed(Map.of(DEPARTMENT, List.of("HR")), HR_USER);
    // matching is case sensitive
    assertListed(Map.of(DEPARTMENT, List.of("hr")));
  }

  @Test
  public void testValuesOfOneAttributeAreAlternatives() {
    assertListed(Map.of(DEPARTMENT, List.of("C++", "R&D")), CPP_USER, RD_USER);
  }

  @Test
  public void testMultiValuedDottedAttributeMatchesOneOfTheValues() {
    // Both profiles hold "b" among several values.
    assertListed(Map.of(LANGUAGES, List.of("b")), CPP_USER, RD_USER);
    assertListed(Map.of(LANGUAGES, List.of("c")), RD_USER);
    // The value carries characters a query string treats as operators
    assertListed(Map.of(LANGUAGES, List.of("(x)")), DOT_USER);
    // regexp operators are matched literally
    assertListed(Map.of(LANGUAGES, List.of(".*")));
    // accents are folded when matching
    assertListed(Map.of(LANGUAGES, List.of("Developpement")), PLAIN_MULTI_USER);
  }

  @Test
  public void testAttributesMustAllBeMatched() {
    Map<String, List<String>> attributes = new LinkedHashMap<>();
    attributes.put(DEPARTMENT, List.of("C++", "R&D"));
    attributes.put(LANGUAGES, List.of("c"));
    assertListed(attributes, RD_USER);
  }

  @Test
  public void testHiddenPositionIsNotFoundByAHiddenSearch() {
    ProfileFilter filter = new ProfileFilter();
    filter.setProfileSettings(Map.of("position", "hidden"));
    // The word "hidden" is not a searchable value for a hidden property.
    assertTrue(searchConnector.search(null, filter, null, 0, 20).isEmpty());

    filter.setProfileSettings(Map.of(DEPARTMENT, "hidden"));
    assertTrue(searchConnector.search(null, filter, null, 0, 20).isEmpty());

    // the position of HIDDEN_USER is hidden, so only HR_USER is found
    filter.setProfileSettings(Map.of("position", "Engineer"));
    assertEquals(List.of(HR_USER), searchConnector.search(null, filter, null, 0, 20));
  }

  @Test
  public void testSingleValuedAttributeValues() {
    List<String> values = searchConnector.getAttributeValues(DEPARTMENT, false, null, 50);
    // Both sides are sorted since no order is asserted. "Sales" is held by nine profiles yet
    // appears once.
    assertEquals(List.of("C++", "HR", "HR Business Partner", "R&D", "Sales", "a.b", "aXb", "say \"hi\", Paris").stream()
                                                                                                                .sorted()
                                                                                                                .toList(),
                 values.stream().sorted().toList());
    assertFalse(values.contains("hidden"));

    assertEquals(List.of("C++"), searchConnector.getAttributeValues(DEPARTMENT, false, "C++", 50));
    // a value that is special in a text query string must match itself
    assertEquals(List.of("a.b"), searchConnector.getAttributeValues(DEPARTMENT, false, "a.b", 50));
    // A prefix of a value is enough for it to be offered.
    assertEquals(List.of("R&D"), searchConnector.getAttributeValues(DEPARTMENT, false, "R&", 50));
    // the values are matched ignoring case
    assertEquals(List.of("HR", "HR Business Partner"),
                 searchConnector.getAttributeValues(DEPARTMENT, false, "hr", 50).stream().sorted().toList());
    // Matched ignoring case anywhere inside the value, quotes and comma included.
    assertEquals(List.of("say \"hi\", Paris"), searchConnector.getAttributeValues(DEPARTMENT, false, "PARIS", 50));
  }

  @Test
  public void testMultiValuedAttributeValuesAreSplit() {
    // The stored "Développement" comes back folded as "Developpement".
    List<String> values = searchConnector.getAttributeValues(LANGUAGES, true, null, 50);
    // "Paris, Berlin" is one stored value but two checkbox values
    assertEquals(List.of("(x)", "Berlin", "Developpement", "Paris", "a", "b", "c", "x").stream().sorted().toList(),
                 values.stream().sorted().toList());

    assertEquals(List.of("c"), searchConnector.getAttributeValues(LANGUAGES, true, "c", 50));
    assertEquals(List.of("(x)"), searchConnector.getAttributeValues(LANGUAGES, true, "(x)", 50));
  }

  @Test
  public void testEveryPieceOfferedForACommaValueListsItsHolder() {
    // each piece of a comma separated value is offered and lists its holder
    assertEquals(List.of("Berlin"), searchConnector.getAttributeValues(LANGUAGES, true, "Berl", 50));

    // The whole stored value still matches, as does each piece.
    assertListed(Map.of(LANGUAGES, List.of("Berlin")), COMMA_MULTI_USER);
    assertListed(Map.of(LANGUAGES, List.of("Paris")), COMMA_MULTI_USER);
    assertListed(Map.of(LANGUAGES, List.of("Paris, Berlin")), COMMA_MULTI_USER);
    // a part of a piece lists nobody
    assertListed(Map.of(LANGUAGES, List.of("erlin")));
  }

  @Test
  public void testGroupListsItsMembersTheMembersOfItsSubGroupsAndOfItsNestedGroups() {
    // RD_USER is in a sub-group of HR, DOT_USER inherits its membership.
    // NOT_DOT_USER's group merely looks alike.
    assertListed(Map.of(), List.of(HR_GROUP), HR_USER, RD_USER, DOT_USER);
    assertListed(Map.of(), List.of(HR_GROUP + "/payroll"), RD_USER);
    // Only the holder of this look-alike group is listed.
    assertListed(Map.of(), List.of(HR_GROUP + "x"), NOT_DOT_USER);
  }

  @Test
  public void testGroupsAreAlternatives() {
    // Being in either group is enough.
    assertListed(Map.of(), List.of(HR_GROUP + "/payroll", PARIS_GROUP), RD_USER, CPP_USER);
  }

  @Test
  public void testGroupsAndAttributesMustBothBeMatched() {
    // RD_USER and DOT_USER are in the group with another department, and CPP_USER has the
    // department outside the group.
    assertListed(Map.of(DEPARTMENT, List.of("HR", "C++")), List.of(HR_GROUP), HR_USER);
  }

  @Test
  public void testNoLiveGroupListsNobody() {
    // an empty group list matches nothing, not everything
    assertListed(Map.of(), List.of(), new String[0]);
  }

  @Test
  public void testGuestSeesThemselfTheirConnectionsAndTheirSpacesMembers() {
    // SPACE_MATE_USER shares the guest's space under another membership type,
    // NESTED_MATE_USER through an inherited membership. CONNECTED_USER appears
    // through the relation, not a group.
    assertListedToGuest(null, List.of("/spaces/lab"), GUEST_USER, SPACE_MATE_USER, NESTED_MATE_USER, CONNECTED_USER);
  }

  @Test
  public void testGuestSeesTheMembersOfTheirSpaceUnderAnyMembershipType() {
    // The guest holds no token for /spaces/paris; the viewer space list alone decides. CPP_USER
    // counts as a member through its any-type token.
    assertListedToGuest(null, List.of("/spaces/paris"), GUEST_USER, CONNECTED_USER, CPP_USER);
  }

  @Test
  public void testGuestInNoSpaceSeesThemselfAndTheirConnectionsOnly() {
    assertListedToGuest(null, List.of(), GUEST_USER, CONNECTED_USER);
  }

  @Test
  public void testGuestRestrictionIsANDedWithTheDirectoryGroupFilter() {
    // the per request filter narrows what the guest may see
    assertListedToGuest(List.of("/spaces/lab"), List.of("/spaces/lab"), "2020", SPACE_MATE_USER, NESTED_MATE_USER);
    // and can never widen it
    assertListedToGuest(List.of("/spaces/paris"), List.of("/spaces/lab"));
  }

  /**
   * At most 17 profiles are indexed, so one page of 20 always holds the whole result. Search and
   * count must also agree on its size.
   */
  private static void assertListedToGuest(List<String> directoryGroups, List<String> spaceGroups, String... expectedIds) {
    ProfileFilter filter = new ProfileFilter();
    if (directoryGroups != null) {
      PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(Map.of());
      directoryFilter.setGroups(directoryGroups);
      filter.setDirectoryFilter(directoryFilter);
    }
    filter.setViewerSpaceGroupIds(spaceGroups);
    filter.setGuestIdentityId(Long.parseLong(GUEST_USER));
    List<String> listed = searchConnector.search(null, filter, null, 0, 20);
    // The filters go into the message so a failure shows which query went wrong.
    assertEquals(directoryGroups + " " + spaceGroups,
                 List.of(expectedIds).stream().sorted().toList(),
                 listed.stream().sorted().toList());
    assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  private static void assertListed(Map<String, List<String>> attributes, String... expectedIds) {
    // A null group list puts no group restriction on the search, unlike the empty list tested
    // below.
    assertListed(attributes, null, expectedIds);
  }

  private static void assertListed(Map<String, List<String>> attributes, List<String> groups, String... expectedIds) {
    ProfileFilter filter = new ProfileFilter();
    PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(attributes);
    directoryFilter.setGroups(groups);
    filter.setDirectoryFilter(directoryFilter);
    List<String> listed = searchConnector.search(null, filter, null, 0, 20);
    assertEquals(attributes + " " + groups,
                 List.of(expectedIds).stream().sorted().toList(),
                 listed.stream().sorted().toList());
    assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  private static ProfilePropertySetting setting(long id, String name, boolean multiValued) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(id);
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setVisible(true);
    setting.setActive(true);
    setting.setEditable(true);
    setting.setMultiValued(multiValued);
    return setting;
  }

  private static Identity identity(String id, String department, List<String> languages, String position) {
    // The remote id, "directory" followed by the numeric id, is the key the permission token stubs
    // use.
    Identity identity = new Identity("organization", "directory" + id);
    identity.setId(id);
    Profile profile = new Profile(identity);
    profile.setProperty("firstName", "Directory");
    profile.setProperty("lastName", id);
    profile.setProperty("email", "directory" + id + "@example.com");
    profile.setProperty(DEPARTMENT, department);
    if (position != null) {
      profile.setProperty("position", position);
    }
    // An empty list leaves the property unset rather than stored as an empty list.
    if (!languages.isEmpty()) {
      List<Map<String, String>> values = new ArrayList<>();
      for (String language : languages) {
        Map<String, String> value = new HashMap<>();
        // Each multi-valued entry is a map whose "value" key holds the text.
        value.put("value", language);
        values.add(value);
      }
      profile.setProperty(LANGUAGES, values);
    }
    identity.setProfile(profile);
    return identity;
  }

  private static String indexSettings() throws IOException {
    // A missing resource yields null here and fails in readAllBytes with a NullPointerException.
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader().getResourceAsStream("es-default-index-settings.json")) {
      String json = new String(settings.readAllBytes(), StandardCharsets.UTF_8);
      // The library settings carry placeholders. One shard and no replica let a single-node
      // cluster allocate the whole index.
      return json.replace("shard.number", "1").replace("replica.number", "0").replace("max_regex.length", "1000");
    }
  }

  private static String send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ES_URL + path)).header("Content-Type", "application/json");
    // A null body, as for DELETE, sends no body at all.
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // Any status of 300 or above fails the test with the method, path, status and body.
    assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(),
               response.statusCode() < 300);
    return response.body();
  }

}
