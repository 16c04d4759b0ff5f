package org.welvelix.social.core.jpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.PeopleDirectoryFilter;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.user.plugin.UserAclPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.welvelix.commons.search.es.client.ElasticIndexingAuditTrail;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.relationship.model.Relationship;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Integration test for the people directory filters. It indexes a small set of
 * profiles through {@link ProfileIndexingServiceConnector} with their real
 * mapping in a running Elasticsearch, then checks which profiles
 * {@link ProfileSearchConnector} lists and which attribute values it offers.
 */
public class ProfileDirectoryFilterElasticsearchIT {

  /**
   * The server can be set with the exo.es.search.server.url system property. It defaults to a
   * local node on port 9200.
   */
  private static final String ES_URL        = System.getProperty(
                                                                 "exo.es.search.server.url",
                                                                 "http://127.0.0.1:9200"
  );

  /**
   * The timestamp suffix gives each run its own index, so a leftover index from an earlier run on
   * the same cluster cannot clash with this one. deleteIndex removes it afterwards.
   */
  private static final String INDEX         ="profile_directory_it_" + System.currentTimeMillis();

  private static final HttpClient HTTP      = HttpClient.newHttpClient();

  private static final String DEPARTMENT    = "department";

  private static final String LANGUAGES    = "skills.lang";

  private static final long DEPARTMENT_ID = 1L;

  private static final long POSITION_ID   = 3L;

  // usernames mirror the ids so the guest-access test can map UserACL memberships to profiles
  private static final String CPP_USER           = "2001"; // C++, {a, b}

  private static final String RD_USER            = "2002"; // R&D, {b, c}

  private static final String DOT_USER           = "2003"; // a.b, {(x)}

  private static final String NOT_DOT_USER       = "2004"; // aXb, {x}

  private static final String HR_USER            = "2005"; // HR, Engineer

  private static final String HR_PARTNER_USER    = "2006"; // HR Business Partner

  private static final String HIDDEN_USER        = "2007"; // HR, Engineer, hidden department and position

  private static final String QUOTE_USER         = "2008"; // say "hi", Paris

  private static final String PLAIN_MULTI_USER   = "2009"; // Sales, skills.lang set as plain text

  private static final String COMMA_MULTI_USER   = "2010"; // Sales, {"Paris, Berlin"}

  private static final String GUEST_USER         = "2020"; // Sales, member of /spaces/lab

  private static final String SPACE_MATE_USER    = "2021"; // Sales, manager of /spaces/lab

  private static final String CONNECTED_USER     = "2022"; // Sales, confirmed connection of GUEST_USER

  private static final String PENDING_USER       = "2023"; // Sales, pending connection of GUEST_USER

  private static final String NESTED_MATE_USER   = "2024"; // Sales, inherited membership of /spaces/lab

  private static final String ORG_MATE_USER      = "2025"; // Sales, member of /organization/lab (not a space)

  private static final String SUB_MATE_USER      = "2026"; // Sales, member of a sub-group of /spaces/lab (/spaces/lab/sub)

  private static final String LONE_GUEST_USER    = "2027"; // Sales, only in /platform/externals, no connections

  private static final String HR_GROUP           = "/organization/hr";

  private static final String PARIS_GROUP        = "/spaces/paris";

  private static final String LAB_SPACE          = "/spaces/lab";

  private static final String LAB_UNIT           = "/organization/lab";

  private static ProfileSearchConnector       searchConnector;

  private static UserACL                      userAcl;

  private static UserAclPlugin                userAclPlugin;

  // profiles the mocked identityManager can return - the probe set for guest access tests
  private static Set<String>                  indexedIds;

  @BeforeClass
  public static void indexProfiles() throws Exception { // NOSONAR

    List<ProfilePropertySetting> settings = List.of(
                                                    setting(DEPARTMENT_ID, DEPARTMENT, false),
                                                    setting(2L, LANGUAGES, true),
                                                    setting(POSITION_ID, "position", false)
    );
    ProfilePropertyService profilePropertyService = mock(ProfilePropertyService.class);
    when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    // nobody hides a setting except the hidden-position user
    when(profilePropertyService.getHiddenProfilePropertyIds(anyLong())).thenReturn(new ArrayList<>());
    // Mockito uses the latest stubbing that matches. This specific stub must therefore come after
    // the anyLong one, or the generic empty list would win for HIDDEN_USER too.
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(HIDDEN_USER))).thenReturn(new ArrayList<>(List.of(DEPARTMENT_ID, POSITION_ID)));

    IdentityManager identityManager = mock(IdentityManager.class);

    UserPermissionService userPermissionService = mock(UserPermissionService.class);
    // This catch-all returns no tokens. It has to be stubbed before the per-user tokens below,
    // which override it for their own usernames.
    when(userPermissionService.getPermissionTokens(anyString())).thenReturn(Collections.emptyList());
    when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member", "manager"));
    // Tokens read "type:group", optionally prefixed with "inherited:". buildUserAclPlugin parses
    // this same format, so every token must contain a colon.
    when(userPermissionService.getPermissionTokens("directory" + HR_USER)).thenReturn(List.of("member:/organization/hr"));
    when(userPermissionService.getPermissionTokens("directory" + RD_USER)).thenReturn(List.of("manager:/organization/hr/payroll"));
    when(userPermissionService.getPermissionTokens("directory" + DOT_USER)).thenReturn(List.of("inherited:member:/organization/hr"));
    when(userPermissionService.getPermissionTokens("directory" + NOT_DOT_USER)).thenReturn(List.of("member:/organization/hrx"));
    // the guest, their space mates and their connections
    when(userPermissionService.getPermissionTokens("directory" + CPP_USER)).thenReturn(List.of("*:" + PARIS_GROUP));
    when(userPermissionService.getPermissionTokens("directory" + GUEST_USER)).thenReturn(List.of("member:/platform/externals",
                                                                                                 "member:" + LAB_SPACE,
                                                                                                 "member:" + LAB_UNIT));
    when(userPermissionService.getPermissionTokens("directory" + SPACE_MATE_USER)).thenReturn(List.of("manager:" + LAB_SPACE));
    when(userPermissionService.getPermissionTokens("directory" + NESTED_MATE_USER)).thenReturn(List.of("inherited:member:" + LAB_SPACE));
    // CONNECTED_USER and PENDING_USER share only /platform/users, so whatever the guest sees of
    // them comes from connections.
    when(userPermissionService.getPermissionTokens("directory" + CONNECTED_USER)).thenReturn(List.of("member:/platform/users"));
    when(userPermissionService.getPermissionTokens("directory" + PENDING_USER)).thenReturn(List.of("member:/platform/users"));
    // members of groups that give the guest no view on them, and a guest in no space
    when(userPermissionService.getPermissionTokens("directory" + ORG_MATE_USER)).thenReturn(List.of("member:" + LAB_UNIT));
    when(userPermissionService.getPermissionTokens("directory" + SUB_MATE_USER)).thenReturn(List.of("member:" + LAB_SPACE + "/sub"));
    when(userPermissionService.getPermissionTokens("directory" + LONE_GUEST_USER)).thenReturn(List.of("member:/platform/externals"));

    ConnectionDAO connectionDAO = mock(ConnectionDAO.class);
    long guestId = Long.parseLong(GUEST_USER);
    // Only these exact arguments are stubbed: offset 0, limit 200 and the given type. Any other
    // call gets Mockito's empty list. Both directions of each link are stubbed, and the pending
    // pair lets the tests check that a pending request gives no view.
    when(connectionDAO.getSenderIds(guestId, Relationship.Type.CONFIRMED, 0, 200)).thenReturn(List.of(Long.parseLong(CONNECTED_USER)));
    when(connectionDAO.getReceiverIds(Long.parseLong(CONNECTED_USER), Relationship.Type.CONFIRMED, 0, 200)).thenReturn(List.of(guestId));
    when(connectionDAO.getSenderIds(guestId, Relationship.Type.PENDING, 0, 200)).thenReturn(List.of(Long.parseLong(PENDING_USER)));
    when(connectionDAO.getReceiverIds(Long.parseLong(PENDING_USER), Relationship.Type.PENDING, 0, 200)).thenReturn(List.of(guestId));

    // A LinkedHashMap keeps insertion order, so documents are indexed in a fixed order. Its key
    // set later becomes the probe set in indexedIds.
    Map<String, Identity> identities = new LinkedHashMap<>();
    identities.put(CPP_USER, identity(CPP_USER, "C++", List.of("a", "b"), null));
    identities.put(RD_USER, identity(RD_USER, "R&D", List.of("b", "c"), null));
    identities.put(DOT_USER, identity(DOT_USER, "a.b", List.of("(x)"), null));
    identities.put(NOT_DOT_USER, identity(NOT_DOT_USER, "aXb", List.of("x"), null));
    identities.put(HR_USER, identity(HR_USER, "HR", List.of(), "Engineer"));
    // a department starting like HR
    identities.put(HR_PARTNER_USER, identity(HR_PARTNER_USER, "HR Business Partner", List.of(), null));
    // hidden department and position, otherwise like HR_USER: any search that lists HR_USER but
    // not this profile shows that hidden values stay out of matching
    identities.put(HIDDEN_USER, identity(HIDDEN_USER, "HR", List.of(), "Engineer"));
    // a comma in the middle of a value
    identities.put(QUOTE_USER, identity(QUOTE_USER, "say \"hi\", Paris", List.of(), null));
    // skills.lang set as plain text
    Identity plainMulti = identity(PLAIN_MULTI_USER, "Sales", List.of(), null);
    // This overwrites the list-of-maps form with a plain string. It checks that a multi-valued
    // property stored as text is still indexed and matched.
    plainMulti.getProfile().setProperty(LANGUAGES, "Développement");
    identities.put(PLAIN_MULTI_USER, plainMulti);
    // a value carrying a comma itself
    identities.put(COMMA_MULTI_USER, identity(COMMA_MULTI_USER, "Sales", List.of("Paris, Berlin"), null));
    for (String id : List.of(GUEST_USER, SPACE_MATE_USER, CONNECTED_USER, PENDING_USER,
                             NESTED_MATE_USER, ORG_MATE_USER, SUB_MATE_USER, LONE_GUEST_USER)) {
      identities.put(id, identity(id, "Sales", List.of(), null));
    }
    // The indexing connector looks identities up by the id string passed to create(id). An id
    // missing here would leave that document without a stubbed identity.
    identities.forEach((id, identity) -> when(identityManager.getIdentity(id)).thenReturn(identity));

    // index them with the real profile mapping
    InitParams indexingParams = new InitParams();
    PropertiesParam indexingProperties = new PropertiesParam();
    // The alias and the current index are the same name, so documents are written to the index the
    // search connector reads.
    indexingProperties.setName("constructor.params");
    indexingProperties.setProperty("index_alias", INDEX);
    indexingProperties.setProperty("index_current", INDEX);
    indexingParams.addParam(indexingProperties);
    ProfileIndexingServiceConnector indexingConnector = new ProfileIndexingServiceConnector(indexingParams,
                                                                                            identityManager,
                                                                                            mock(IdentityDAO.class),
                                                                                            connectionDAO,
                                                                                            profilePropertyService,
                                                                                            mock(TranslationService.class),
                                                                                            mock(UserACL.class),
                                                                                            userPermissionService);
    // The index is created with the shared settings and the connector's real mapping before any
    // document is sent. Documents sent to a missing index would get a dynamic mapping instead.
    send("PUT", "/" + INDEX, "{\"settings\": " + indexSettings() + ", \"mappings\": " + indexingConnector.getMapping() + "}");
    for (String id : identities.keySet()) {
      // refresh=wait_for makes each document searchable before the tests run. Without it, early
      // searches could miss documents.
      send("PUT", "/" + INDEX + "/_doc/" + id + "?refresh=wait_for", indexingConnector.create(id).toJSON());
    }

    // search connector on the same index
    InitParams searchParams = new InitParams();
    PropertiesParam searchProperties = new PropertiesParam();
    searchProperties.setName("constructor.params");
    searchProperties.setProperty("index", INDEX);
    searchParams.addParam(searchProperties);
    searchConnector = new ProfileSearchConnector(searchParams,
                                                 new ElasticSearchingClient(new ElasticIndexingAuditTrail()),
                                                 profilePropertyService,
                                                 userPermissionService);
    indexedIds = identities.keySet();

    buildUserAclPlugin(identities, userPermissionService);
  }

  @AfterClass
  public static void deleteIndex() throws Exception { // NOSONAR
    // send asserts success here too, so a failed delete is reported after the tests.
    send("DELETE", "/" + INDEX, null);
  }

  @Test
  public void testSingleValuedAttributeIsMatchedExactly() {
    // regex metacharacters in a value are literal
    assertListed(Map.of(DEPARTMENT, List.of("C++")), CPP_USER);
    assertListed(Map.of(DEPARTMENT, List.of("R&D")), RD_USER);
    // a dot in the value is literal too
    assertListed(Map.of(DEPARTMENT, List.of("a.b")), DOT_USER);
    // a comma in the value is literal too
    assertListed(Map.of(DEPARTMENT, List.of("say \"hi\", Paris")), QUOTE_USER);
    // a hidden department is not matched, nor HR_PARTNER_USER's, which merely contains the
    // searched one
    assertListed(Map.of(DEPARTMENT, List.of("HR")), HR_USER);
    // the filter clause is exact and case-sensitive
    assertListed(Map.of(DEPARTMENT, List.of("hr")));
  }

  @Test
  public void testValuesOfOneAttributeAreAlternatives() {
    assertListed(Map.of(DEPARTMENT, List.of("C++", "R&D")), CPP_USER, RD_USER);
  }

  @Test
  public void testMultiValuedDottedAttributeMatchesOneOfTheValues() {
    // a multi-valued attribute matches when one of its values does
    assertListed(Map.of(LANGUAGES, List.of("b")), CPP_USER, RD_USER);
    assertListed(Map.of(LANGUAGES, List.of("c")), RD_USER);
    // regex metacharacters are literal
    assertListed(Map.of(LANGUAGES, List.of("(x)")), DOT_USER);
    // a regular expression matches nothing
    assertListed(Map.of(LANGUAGES, List.of(".*")));
    // a plain text value matches regardless of accents
    assertListed(Map.of(LANGUAGES, List.of("Developpement")), PLAIN_MULTI_USER);
  }

  @Test
  public void testAttributesMustAllBeMatched() {
    Map<String, List<String>> attributes = new LinkedHashMap<>();
    attributes.put(DEPARTMENT, List.of("C++", "R&D"));
    attributes.put(LANGUAGES, List.of("c"));
    // CPP_USER matches the department but not the language
    assertListed(attributes, RD_USER);
  }

  @Test
  public void testHiddenPositionIsNotFoundByAHiddenSearch() {
    ProfileFilter filter = new ProfileFilter();
    // a value nobody holds lists nobody: the word "hidden" is not a searchable value for a hidden
    // property
    filter.setProfileSettings(Map.of("position", "hidden"));
    // Arguments are offset 0 and limit 20. Eighteen profiles are indexed, so no listing in these
    // tests is cut short by the limit.
    assertTrue(searchConnector.search(null, filter, null, 0L, 20L).isEmpty());
    // same for the department
    filter.setProfileSettings(Map.of("department", "hidden"));
    assertTrue(searchConnector.search(null, filter, null, 0L, 20L).isEmpty());
    // the user hiding their position is not found by it
    filter.setProfileSettings(Map.of("position", "Engineer"));
    // HIDDEN_USER also holds "Engineer" but hides position, so only HR_USER may be listed.
    assertEquals(List.of(HR_USER), searchConnector.search(null, filter, null, 0L, 20L));
  }

  @Test
  public void testSingleValuedAttributeValues() {
    List<String> values = searchConnector.getAttributeValues(DEPARTMENT, false, null, 50);
    // Both sides are sorted because the order of the returned values is not asserted. "Sales"
    // is held by ten profiles, the eight guest-scenario users among them, yet appears once, and
    // HIDDEN_USER's hidden "HR" is still offered through HR_USER.
    assertEquals(List.of("C++", "HR", "HR Business Partner", "R&D", "Sales", "a.b", "aXb", "say \"hi\", Paris").stream().sorted().toList(),
                 values.stream().sorted().toList());
    assertFalse(values.contains("hidden"));
    // prefix and substring matching on the value itself, case-insensitive
    assertEquals(List.of("C++"), searchConnector.getAttributeValues(DEPARTMENT, false, "C++", 50));
    // a value that is special in a text query string must match itself
    assertEquals(List.of("a.b"), searchConnector.getAttributeValues(DEPARTMENT, false, "a.b", 50));
    assertEquals(List.of("R&D"), searchConnector.getAttributeValues(DEPARTMENT, false, "R&", 50));
    // The lowercase "hr" must return both HR values, so value matching is case-insensitive here,
    // unlike the exact filter clause.
    assertEquals(List.of("HR", "HR Business Partner"),
                 searchConnector.getAttributeValues(DEPARTMENT, false, "hr", 50).stream().sorted().toList());
    // a comma in the value does not split it
    assertEquals(List.of("say \"hi\", Paris"), searchConnector.getAttributeValues(DEPARTMENT, false, "PARIS", 50));
  }

  @Test
  public void testMultiValuedAttributeValuesAreSplit() {
    List<String> values = searchConnector.getAttributeValues(LANGUAGES, true, null, 50);
    // each value is returned on its own, and each comma-separated piece of a value too
    // The stored "Développement" comes back folded as "Developpement".
    assertEquals(List.of("(x)", "Berlin", "Developpement", "Paris", "a", "b", "c", "x"),
                 values.stream().sorted().toList());
    assertEquals(List.of("c"), searchConnector.getAttributeValues(LANGUAGES, true, "c", 50));
    // a value with regex metacharacters is taken literally
    assertEquals(List.of("(x)"), searchConnector.getAttributeValues(LANGUAGES, true, "(x)", 50));
  }

  @Test
  public void testEveryPieceOfferedForACommaValueListsItsHolder() {
    // the piece after a comma is offered on its own
    assertEquals(List.of("Berlin"), searchConnector.getAttributeValues(LANGUAGES, true, "Berl", 50));
    assertListed(Map.of(LANGUAGES, List.of("Berlin")), COMMA_MULTI_USER);
    // every piece of its value selects the user, as the autocomplete offers each of them
    assertListed(Map.of(LANGUAGES, List.of("Paris")), COMMA_MULTI_USER);
    // the whole stored value still matches too
    assertListed(Map.of(LANGUAGES, List.of("Paris, Berlin")), COMMA_MULTI_USER);
    // a mere part of a piece matches nobody
    assertListed(Map.of(LANGUAGES, List.of("erlin")));
  }

  @Test
  public void testGroupListsItsMembersTheMembersOfItsSubGroupsAndOfItsNestedGroups() {
    // group members, whatever their membership type, including sub-group and inherited members
    assertListed(Map.of(), List.of(HR_GROUP), HR_USER, RD_USER, DOT_USER);
    // a sub-group lists its own members only
    assertListed(Map.of(), List.of(HR_GROUP + "/payroll"), RD_USER);
    // and not every group whose name merely begins with it: `hrx` is not a descendant of `hr`
    assertListed(Map.of(), List.of(HR_GROUP + "x"), NOT_DOT_USER);
  }

  @Test
  public void testGroupsAreAlternatives() {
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
    // an empty group list lists nobody
    assertListed(Map.of(), List.of());
  }

  @Test
  public void testGuestSeesThemselfTheirConnectionsAndTheirSpacesMembers() {
    // SPACE_MATE_USER shares the guest's space under another membership type, CONNECTED_USER
    // appears through the relation, not a group, and an inherited space membership counts too
    assertListedToGuest(null, List.of(LAB_SPACE),
                        GUEST_USER, SPACE_MATE_USER, NESTED_MATE_USER, CONNECTED_USER);
  }

  /**
   * CPP_USER's token is "*:/spaces/paris", so the wildcard membership type must count as
   * membership.
   */
  @Test
  public void testGuestSeesTheMembersOfTheirSpaceUnderAnyMembershipType() {
    // CPP_USER is in PARIS_GROUP under the * membership type
    assertListedToGuest(null, List.of(PARIS_GROUP), GUEST_USER, CONNECTED_USER, CPP_USER);
  }

  @Test
  public void testGuestInNoSpaceSeesThemselfAndTheirConnectionsOnly() {
    assertListedToGuest(null, List.of(), GUEST_USER, CONNECTED_USER);
  }

  @Test
  public void testGuestRestrictionIsANDedWithTheDirectoryGroupFilter() {
    // same space on both sides: its members only
    assertListedToGuest(List.of(LAB_SPACE), List.of(LAB_SPACE),
                        GUEST_USER, SPACE_MATE_USER, NESTED_MATE_USER);
    // different groups on both sides: nobody
    assertListedToGuest(List.of(PARIS_GROUP), List.of(LAB_SPACE));
  }

  @Test
  public void testGuestRestrictionListsExactlyTheUsersTheProfileRuleLetsTheGuestView() {
    // This cross-checks the search against UserAclPlugin.hasPermission for every indexed id, not
    // just a hand-picked list.
    List<String> viewable = assertGuestRestrictionAgreesWithTheProfileRule(GUEST_USER);
    assertTrue(viewable.containsAll(List.of(GUEST_USER, SPACE_MATE_USER, NESTED_MATE_USER, CONNECTED_USER)));
    // a shared group that is not a space (ORG_MATE_USER), a sub-group of the space (SUB_MATE_USER)
    // and a pending request (PENDING_USER) give no view
    assertFalse(viewable.contains(PENDING_USER) || viewable.contains(ORG_MATE_USER) || viewable.contains(SUB_MATE_USER));
    // a guest with no space and no connection sees only themself
    assertEquals(List.of(LONE_GUEST_USER), assertGuestRestrictionAgreesWithTheProfileRule(LONE_GUEST_USER));
  }

  /** Asserts that the guest search lists exactly the indexed users the ACL plugin lets the guest view, and returns them. */
  private static List<String> assertGuestRestrictionAgreesWithTheProfileRule(String guestId) {
    // The username carries the same "directory" prefix as the identities' remote ids.
    org.welvelix.services.security.Identity guest = userAcl.getUserIdentity("directory" + guestId);
    List<String> viewable = indexedIds.stream()
                                      .filter(id -> userAclPlugin.hasPermission("directory" + id, "VIEW", guest))
                                      .sorted()
                                      .toList();
    ProfileFilter filter = new ProfileFilter();
    filter.setViewerSpaceGroupIds(UserAclPlugin.getGuestVisibleGroupIds(guest));
    filter.setGuestIdentityId(Long.parseLong(guestId));
    // The guest id is the message, so a failure shows which guest disagreed.
    assertEquals(guestId, viewable, searchConnector.search(null, filter, null, 0L, 50L).stream().sorted().toList());
    return viewable;
  }

  private static void buildUserAclPlugin(Map<String, Identity> identities, UserPermissionService userPermissionService) throws Exception { // NOSONAR
    userAcl = mock(UserACL.class);
    for (String id : identities.keySet()) {
      String username = "directory" + id; // NOSONAR
      // Example: "inherited:member:/spaces/lab" becomes "member:/spaces/lab", then
      // MembershipEntry("/spaces/lab", "member"). Likewise "*:/spaces/paris" gives type "*". A
      // token with no colon would make substring(0, -1) throw.
      Set<MembershipEntry> memberships =
                                       userPermissionService.getPermissionTokens(username)
                  .stream().map(token -> token.replace("inherited:", ""))
                  .map(token -> new MembershipEntry(token.substring(token.indexOf(':') + 1), token.substring(0, token.indexOf(':'))))
                  .collect(Collectors.toSet());
      when(userAcl.getUserIdentity(username)).thenReturn(new org.welvelix.services.security.Identity(username, memberships));
    }

    IdentityManager socialIdentities = mock(IdentityManager.class);
    // The plugin resolves identities by provider "organization" and remote id "directory" + id,
    // matching how identity() builds them.
    identities.forEach((id, identity) -> when(socialIdentities.getOrCreateIdentity("organization", identity.getRemoteId())).thenReturn(identity));

    RelationshipManager relationshipManager = mock(RelationshipManager.class);
    // The pair is a Set, so the status is the same whichever identity comes first. Pairs other
    // than the two stubbed ones have no relationship (null).
    when(relationshipManager.getStatus(any(), any())).thenAnswer(invocation -> {
      Set<String> pair = Set.of(((Identity) invocation.getArgument(0)).getId(), ((Identity) invocation.getArgument(1)).getId());
      return pair.equals(Set.of(GUEST_USER, CONNECTED_USER)) ? Relationship.Type.CONFIRMED
                                                             : pair.equals(Set.of(GUEST_USER, PENDING_USER)) ? Relationship.Type.PENDING : null;
    });

    PortalContainer container = mock(PortalContainer.class);
    when(container.getComponentInstanceOfType(UserACL.class)).thenReturn(userAcl);
    when(container.getComponentInstanceOfType(IdentityManager.class)).thenReturn(socialIdentities);
    when(container.getComponentInstanceOfType(RelationshipManager.class)).thenReturn(relationshipManager);

    userAclPlugin = new UserAclPlugin();
    // The container is put into the plugin by reflection before init() is called, and its three
    // stubbed components are what the plugin can look up.
    Field containerField = UserAclPlugin.class.getDeclaredField("container");
    containerField.setAccessible(true);
    containerField.set(userAclPlugin, container);
    userAclPlugin.init();
  }

  /** Runs a search as GUEST_USER and asserts which ids it lists and counts. */
  private static void assertListedToGuest(List<String> directoryGroups, List<String> spaceGroups, String... expectedIds) {
    ProfileFilter filter = new ProfileFilter();
    // A null directoryGroups sets no directory filter, so only the guest restriction applies. This
    // differs from an empty list, which lists nobody.
    if (directoryGroups != null) {
      PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(Map.of());
      directoryFilter.setGroups(directoryGroups);
      filter.setDirectoryFilter(directoryFilter);
    }
    // The caller passes the space list directly instead of deriving it from the guest's
    // memberships. This lets a test give a space the guest is not in.
    filter.setViewerSpaceGroupIds(spaceGroups);
    filter.setGuestIdentityId(Long.parseLong(GUEST_USER));
    List<String> listed = searchConnector.search(null, filter, null, 0L, 20L);
    // The message names the groups, so a failing case can be told apart.
    assertEquals(directoryGroups + " " + spaceGroups, List.of(expectedIds).stream().sorted().toList(), listed.stream().sorted().toList());
    // the count must agree with the listing
    assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  /** Runs a no-text search on the directory and asserts which ids it lists. */
  private static void assertListed(Map<String, List<String>> attributes, String... expectedIds) {
    assertListed(attributes, null, expectedIds);
  }

  private static void assertListed(Map<String, List<String>> attributes, List<String> groups, String... expectedIds) {
    ProfileFilter filter = new ProfileFilter();
    PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(attributes);
    // A null group list adds no group constraint. An empty list matches nobody, as
    // testNoLiveGroupListsNobody expects.
    directoryFilter.setGroups(groups);
    filter.setDirectoryFilter(directoryFilter);
    List<String> listed = searchConnector.search(null, filter, null, 0L, 20L);
    assertEquals(attributes + " " + groups, List.of(expectedIds).stream().sorted().toList(), listed.stream().sorted().toList());
    // same request, same filter clause applied: must agree with the listing
    assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  private static ProfilePropertySetting setting(long id, String name, boolean multiValued) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(id);
    setting.setPropertyName(name);
    // Every setting is an active, visible, editable text property. Only the multi-valued flag
    // differs between them.
    setting.setPropertyType("text");
    setting.setVisible(true);
    setting.setActive(true);
    setting.setEditable(true);
    setting.setMultiValued(multiValued);
    return setting;
  }

  private static Identity identity(String username, String department, List<String> languages, String position) {
    // The username is all digits, so it doubles as the numeric identity id. The hidden-property
    // and connection stubs rely on this through Long.parseLong. The remote id, "directory"
    // followed by the numeric id, is the key the permission token stubs use.
    Identity identity = new Identity("organization", "directory" + username); // NOSONAR
    identity.setId(username);
    Profile profile = new Profile(identity);
    profile.setProperty(Profile.FIRST_NAME, "Directory");
    profile.setProperty(Profile.LAST_NAME, username);
    profile.setProperty(Profile.EMAIL, "directory" + username + "@example.com");
    profile.setProperty(DEPARTMENT, department);
    if (position != null) {
      profile.setProperty("position", position);
    }
    // With no languages the property is left unset, rather than set to an empty list.
    if (!languages.isEmpty()) {
      List<Map<String, String>> values = new ArrayList<>();
      for (String language : languages) {
        // Each value of a multi-valued property is a map holding the text under the key "value".
        Map<String, String> value = new HashMap<>();
        value.put("value", language);
        values.add(value);
      }
      profile.setProperty(LANGUAGES, values);
    }
    identity.setProfile(profile);
    return identity;
  }

  private static String indexSettings() throws IOException {
    // The settings file must be on the test classpath. The try-with-resources closes the stream.
    // A missing resource yields null here and fails in readAllBytes with a NullPointerException.
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader().getResourceAsStream("es-default-index-settings.json")) {
      String json = new String(settings.readAllBytes(), StandardCharsets.UTF_8);
      // The placeholders get one shard and zero replicas, so a single-node cluster can allocate
      // every shard. The regex length limit becomes 1000.
      return json.replace("shard.number", "1").replace("replica.number", "0").replace("max_regex.length", "1000");
    }
  }

  private static String send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ES_URL + path)).header("Content-Type", "application/json");
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // Any status of 300 or above fails with the response body in the message. For example,
    // creating an index that already exists stops the class setup.
    assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(), response.statusCode() < 300);
    return response.body();
  }

}
