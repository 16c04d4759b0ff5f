/*
 * Unit tests that build a ProfileSearchConnector around a mocked search client, property service
 * and permission service, then read back the JSON the connector sent to the mocked client and
 * check the clauses added by directory attributes, group filters, viewer settings and guest
 * restrictions. The helpers searchWithDirectory and searchAsGuest stub the client to return no
 * hits, run a search and pass control to capturedQuery, which parses the last request sent to the
 * index. Other tests call buildAttributeValuesQuery and getAttributeValues against canned
 * aggregation responses, or call the static escaping helpers directly. The shared settings list is
 * rebuilt before each test; tests append to it before searching, and the helpers stub
 * getPropertySettings with that same list.
 */
package org.welvelix.social.core.jpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.PeopleDirectoryFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Unit tests of the directory filter : the clause a
 * {@code PeopleDirectoryFilter} adds to the profile search query, what
 * single-valued attributes become and the values offered by the directory
 * filter form.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProfileSearchConnectorDirectoryFilterTest { // NOSONAR

  /**
   * Index name handed to the connector through its constructor params; capturedQuery only captures
   * requests sent with this exact index, so the two must agree.
   */
  private static final String                INDEX        = "profile_alias";

  /**
   * Smallest search response with zero hits, returned by every stubbed search so the connector
   * finishes; only the request it sent is checked.
   */
  private static final String                NO_HITS      = "{\"hits\":{\"total\":{\"value\":0},\"hits\":[]}}";

  /**
   * Shared mapper that parses captured requests and built aggregation queries into trees for the
   * assertions.
   */
  private static final JsonMapper            JSON_MAPPER  = new JsonMapper();

  /**
   * Every search or aggregation request goes through this mock's sendRequest, which tests stub
   * with canned JSON and capturedQuery inspects.
   */
  @Mock
  private ElasticSearchingClient             client;

  /**
   * Source of the profile property settings; it is stubbed with the settings list so attribute
   * names resolve against it.
   */
  @Mock
  private ProfilePropertyService             profilePropertyService;

  /**
   * Supplies the membership types used to expand a group into permission tokens; tests with an
   * empty group list verify it is never called.
   */
  @Mock
  private UserPermissionService              userPermissionService;

  /**
   * Rebuilt in setUp, so no state carries over between tests.
   */
  private ProfileSearchConnector             connector;

  /**
   * Settings returned by the stubbed getPropertySettings. Because the stub returns this same list
   * instance, settings a test appends before searching are seen by the connector.
   */
  private List<ProfilePropertySetting>       settings;

  @Before
  public void setUp() {
    // The connector reads its index from a properties param named "constructor.params".
    InitParams params = new InitParams();
    PropertiesParam constructorParams = new PropertiesParam();
    constructorParams.setName("constructor.params");
    constructorParams.setProperty("index", INDEX);
    params.addParam(constructorParams);
    connector = new ProfileSearchConnector(params,
                                           client,
                                           profilePropertyService,
                                           userPermissionService);
    // A fresh list per test keeps settings added by one test out of the others: department is
    // single-valued and skills.lang is multi-valued.
    settings = new ArrayList<>();
    settings.add(setting("department", false));
    settings.add(setting("skills.lang", true));
  }

  @Test
  public void testSingleValuedAttributeIsATermPerValueOnTheRawField() { // NOSONAR
    // department is single-valued, so each value becomes a term query; the second value holds
    // quotes and a backslash to show they pass through untouched.
    JsonNode clauses = searchWithDirectory(Map.of("department", List.of("HR", "R&D \"quoted\" \\ back")));

    assertEquals(1, clauses.size());
    JsonNode bool = clauses.get(0).get("bool");
    // With minimum_should_match at 1, a profile matches when it holds any one of the listed
    // values.
    assertEquals(1, bool.get("minimum_should_match").asInt());
    JsonNode should = bool.get("should");
    // One term query per value
    assertEquals(2, should.size());
    // Single-valued attributes are matched on the .raw subfield of the attribute's own name.
    assertEquals("HR", should.get(0).get("term").get("department.raw").asString());
    // Term values are kept as they are
    assertEquals("R&D \"quoted\" \\ back", should.get(1).get("term").get("department.raw").asString());
    // A term value is never turned into a regexp, so no escaping is applied.
    assertFalse(should.get(0).has("regexp"));
  }

  @Test
  public void testMultiValuedDottedAttributeIsAnEscapedRegexpOnTheIndexedField() { // NOSONAR
    // skills.lang is multi-valued, and its dot becomes an underscore in the indexed field name
    // skills_lang.
    JsonNode clauses = searchWithDirectory(Map.of("skills.lang", List.of("C++", "a.b")));

    JsonNode should = clauses.get(0).get("bool").get("should");
    JsonNode regexp = should.get(0).get("regexp").get("skills_lang.raw");
    // The pattern matches the value as one whole comma-separated piece: "(.*,)?" takes the pieces
    // before it, " *" takes padding spaces, then "(,.*)?" takes the pieces after it. For "C++" the
    // value part is escaped to "C\+\+".
    assertEquals("(.*,)? *C\\+\\+ *(,.*)?", regexp.get("value").asString());
    // NONE turns off the optional Lucene regexp operators, so only the standard syntax applies.
    assertEquals("NONE", regexp.get("flags").asString());
    // A regexp must be escaped : '.' is a regexp operator
    assertEquals("(.*,)? *a\\.b *(,.*)?", should.get(1).get("regexp").get("skills_lang.raw").get("value").asString());
    // A multi-valued attribute gives a regexp clause and no term clause.
    assertFalse(should.get(0).has("term"));
  }

  @Test
  public void testEachAttributeIsItsOwnClause() { // NOSONAR
    // A LinkedHashMap keeps insertion order, so clause 0 is department and clause 1 is
    // skills.lang; Map.of would give no fixed order.
    Map<String, List<String>> attributes = new LinkedHashMap<>();
    attributes.put("department", List.of("HR"));
    attributes.put("skills.lang", List.of("Java"));
    JsonNode clauses = searchWithDirectory(attributes);

    // Each attribute gives its own clause in the filter array, so a profile must match every
    // attribute.
    assertEquals(2, clauses.size());
    assertTrue(clauses.get(0).get("bool").get("should").get(0).has("term"));
    assertTrue(clauses.get(1).get("bool").get("should").get(0).has("regexp"));
  }

  @Test
  public void testAttributeNoLongerAvailableMatchesNobody() { // NOSONAR
    // A hidden, disabled or child setting no longer offers its attribute.
    settings.add(setting("city", false));
    // Hidden setting.
    settings.getLast().setVisible(false);
    settings.add(setting("country", false));
    // Inactive setting.
    settings.getLast().setActive(false);
    settings.add(setting("street", false));
    // A setting with a parent id counts as a child setting.
    settings.getLast().setParentId(5L);

    // "unknown" has no setting at all, and it must behave like the settings that are no longer
    // offered.
    for (String attribute : List.of("city", "country", "street", "unknown")) {
      JsonNode clauses = searchWithDirectory(Map.of(attribute, List.of("x")));
      assertEquals(attribute, 1, clauses.size());
      // The clause becomes match_none instead of being dropped, so a stale attribute narrows the
      // result to nobody instead of widening it to everybody.
      assertTrue(attribute, clauses.get(0).has("match_none"));
    }
  }

  @Test
  public void testAttributeWithoutValueMatchesNobody() { // NOSONAR
    // An attribute given with an empty value list still yields a match_none clause.
    JsonNode clauses = searchWithDirectory(Map.of("department", List.of()));

    assertTrue(clauses.get(0).has("match_none"));
  }

  @Test
  public void testNoDirectoryFilterAddsNoClause() { // NOSONAR
    // No directory filter is set here, so only the client needs a stub.
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    filter.setName("john");
    // Only the name criterion is set on the filter.
    connector.search(null, filter, null, 0, 10);

    // Every filter clause lives under query.constant_score.filter.bool.filter, the same path the
    // helpers read.
    JsonNode filterClauses = capturedQuery().get("query")
                                            .get("constant_score")
                                            .get("filter")
                                            .get("bool")
                                            .get("filter");
    // The name criterion is the only clause, so an unset directory filter adds nothing.
    assertEquals(1, filterClauses.size());
    assertTrue(filterClauses.get(0).has("query_string"));
  }

  @Test
  public void testViewerFilterOnANonVisibleSettingMatchesNobody() { // NOSONAR
    // A viewer filter on a setting that is no longer visible matches nobody
    // instead of being ignored.
    settings.add(setting("city", false));
    settings.getLast().setVisible(false);
    // Stubbed directly because this search uses viewer profile settings, not the directory
    // helpers.
    Mockito.when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    // city refers to the hidden setting added above.
    filter.setProfileSettings(Map.of("city", "Tunis"));
    connector.search(null, filter, null, 0, 10);

    JsonNode query = capturedQuery();
    // The serialized query is the failure message, so a failing run shows the whole request.
    assertTrue(query.toString(), query.has("query"));
    JsonNode filterClauses = query.get("query").get("constant_score").get("filter").get("bool").get("filter");
    assertEquals(1, filterClauses.size());
    assertTrue(filterClauses.toString(), filterClauses.get(0).has("match_none"));
  }

  @Test
  public void testViewerFilterSkipsAnUnknownSettingWithoutLookingItUpByName() { // NOSONAR
    // city is hidden; department is visible from setUp, and "unknown" has no setting.
    settings.add(setting("city", false));
    settings.getLast().setVisible(false);
    Mockito.when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    filter.setName("john");
    // A LinkedHashMap keeps the three viewer settings in a fixed order.
    Map<String, String> viewerSettings = new LinkedHashMap<>();
    viewerSettings.put("city", "Tunis");
    viewerSettings.put("unknown", "x");
    viewerSettings.put("department", "HR");
    filter.setProfileSettings(viewerSettings);
    connector.search(null, filter, null, 0, 10);

    // Checked as text because the clauses' positions are not asserted here.
    String query = capturedQuery().toString();
    // The known setting is kept, the hidden one matches nobody and the
    // unknown one is skipped
    assertTrue(query, query.contains("department.whitespace"));
    assertTrue(query, query.contains("match_none"));
    // The hidden city is replaced by match_none, so its name does not appear anywhere in the
    // request.
    assertFalse(query, query.contains("city"));
    assertFalse(query, query.contains("unknown"));
    // Settings are never looked up by name
    Mockito.verify(profilePropertyService, Mockito.never()).getProfileSettingByName(ArgumentMatchers.anyString());
  }

  @Test
  public void testDirectoryFilterIsANonEmptyFilter() { // NOSONAR
    ProfileFilter filter = new ProfileFilter();
    // A new filter with nothing set reports itself as empty.
    assertTrue(filter.isEmpty());

    filter.setDirectoryFilter(new PeopleDirectoryFilter());
    // A directory filter makes the filter non-empty even with no attributes, so the search still
    // applies it.
    assertFalse(filter.isEmpty());
  }

  @Test
  public void testSingleValuedAttributeValuesQuery() { // NOSONAR
    // The second argument marks the attribute as multi-valued; here it is false, so the
    // aggregation size equals the given limit of 50.
    JsonNode terms = JSON_MAPPER.readTree(connector.buildAttributeValuesQuery("skills.lang", false, "C++", 50))
                                      .get("aggs")
                                      .get("values")
                                      .get("terms");
    assertEquals("skills_lang.raw", terms.get("field").asString());
    assertEquals(50, terms.get("size").asInt());
    // Case-insensitive and with the regexp operators neutralized
    assertEquals(".*[cC]\\+\\+.*", terms.get("include").asString());
    // The 'hidden' value is excluded by the aggregation itself
    assertEquals("hidden", terms.get("exclude").get(0).asString());
    // "hidden" is the single excluded bucket key.
    assertEquals(1, terms.get("exclude").size());
  }

  @Test
  public void testAttributeValuesQueryWithoutTextHasNoInclude() { // NOSONAR
    // With multi-valued set to true and no text, the query has no include pattern.
    JsonNode terms = JSON_MAPPER.readTree(connector.buildAttributeValuesQuery("department", true, null, 50))
                                      .get("aggs")
                                      .get("values")
                                      .get("terms");
    assertFalse(terms.has("include"));
    // A wider aggregation size for multi-valued attributes
    assertEquals(10 * 50, terms.get("size").asInt());
  }

  @Test
  public void testMultiValuedAttributeValuesAreSplitDeduplicatedAndNarrowed() { // NOSONAR
    // Three raw bucket keys, two of them holding several comma-joined values.
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn("{\"aggregations\":{\"values\":{\"buckets\":["
               + "{\"key\":\"a,b\",\"doc_count\":3},{\"key\":\"b,c\",\"doc_count\":2},{\"key\":\"c\",\"doc_count\":1}]}}}\n");

    // The raw buckets are split and deduplicated
    assertEquals(List.of("a", "b", "c"), connector.getAttributeValues("skills.lang", true, null, 50));

    // The values are narrowed by the given text
    assertEquals(List.of("c"), connector.getAttributeValues("skills.lang", true, "c", 50));

    // The limit caps the number of returned values
    assertEquals(List.of("a", "b"), connector.getAttributeValues("skills.lang", true, null, 2));
  }

  @Test
  public void testAttributeValuesAreNarrowedIgnoringCase() { // NOSONAR
    // Suggestions must be able to find 'HR Business Partner' when typing 'hr'.
    JsonNode terms = JSON_MAPPER.readTree(connector.buildAttributeValuesQuery("department", false, "hr", 50))
                                      .get("aggs")
                                      .get("values")
                                      .get("terms");
    String include = terms.get("include").asString();
    assertEquals(".*[hH][rR].*", include);
    // Compiled with java.util.regex, which reads this simple pattern the same way Lucene does, to
    // show what it matches.
    Pattern pattern = Pattern.compile(include);
    assertTrue(pattern.matcher("HR Business Partner").matches());
    assertTrue(pattern.matcher("hr").matches());
    assertFalse(pattern.matcher("Sales").matches());

    // The returned multi-valued pieces are narrowed ignoring case too
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn("{\"aggregations\":{\"values\":{\"buckets\":["
               + "{\"key\":\"HR,Sales\",\"doc_count\":2},{\"key\":\"Finance\",\"doc_count\":1}]}}}\n");
    // The same canned response comes back whatever the text is. The bucket "HR,Sales" splits into
    // HR and Sales, and only HR holds "hr" ignoring case, so the connector narrows the pieces
    // itself.
    assertEquals(List.of("HR"), connector.getAttributeValues("skills.lang", true, "hr", 50));
  }

  @Test
  public void testToCaseInsensitiveRegexpEscapesWhatIsNotACasedLetter() { // NOSONAR
    // Cased letters match both cases, operators are escaped
    assertEquals("[rR]\\&[dD] 1", ProfileSearchConnector.toCaseInsensitiveRegexp("R&D 1"));
    // Accented letters are cased letters, the dot is the only operator
    assertEquals("[\u00e9\u00c9]\\.", ProfileSearchConnector.toCaseInsensitiveRegexp("\u00e9."));
  }

  @Test
  public void testMultiValuedValueHoldingACommaIsReadAsItsPieces() { // NOSONAR
    // A multi-valued attribute is stored joined by ',' : a value holding the
    // separator is thus read as several values.
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn("{\"aggregations\":{\"values\":{\"buckets\":["
               + "{\"key\":\"Paris, France,HR\",\"doc_count\":1}]}}}\n");

    List<String> pieces = connector.getAttributeValues("skills.lang", true, null, 50);
    // Splitting on ',' and stripping spaces gives Paris, France and HR.
    assertEquals(List.of("Paris", "France", "HR"), pieces);

    // Filtering on each retrieved piece must also match the multi valued
    // field that holds it.
    for (String piece : pieces) {
      // Builds the directory regexp for one piece, as a user picking that suggestion would.
      String regexp = searchWithDirectory(Map.of("skills.lang", List.of(piece)))
                                                                .get(0)
                                                                .get("bool")
                                                                .get("should")
                                                                .get(0)
                                                                .get("regexp")
                                                                .get("skills_lang.raw")
                                                                .get("value")
                                                                .asString();
      // matches() needs the whole stored string to match, as Lucene regexps do. For France,
      // "(.*,)?" takes "Paris,", " *" takes the space and "(,.*)?" takes ",HR".
      assertTrue(piece, Pattern.compile(regexp).matcher("Paris, France,HR").matches());
    }
  }

  @Test
  public void testMultiValuedPiecesAreStrippedOfSpacesOnly() { // NOSONAR
    // Only spaces are stripped from the pieces, tabs are kept
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn("{\"aggregations\":{\"values\":{\"buckets\":["
               + "{\"key\":\" Paris ,\\tBerlin\",\"doc_count\":1}]}}}\n");

    // Spaces around Paris are stripped, but the leading tab of Berlin is kept.
    assertEquals(List.of("Paris", "\tBerlin"), connector.getAttributeValues("skills.lang", true, null, 50));
  }

  @Test
  public void testSingleValuedAttributeValuesAreTheBucketKeys() { // NOSONAR
    // A single-valued attribute can hold ','.
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString()))
           .thenReturn("{\"aggregations\":{\"values\":{\"buckets\":["
               + "{\"key\":\"Paris, France\",\"doc_count\":3},{\"key\":\"HR\",\"doc_count\":2}]}}}\n");

    // Single-valued keys are returned whole, with no splitting on ','.
    assertEquals(List.of("Paris, France", "HR"), connector.getAttributeValues("department", false, null, 50));
  }

  @Test
  public void testEscapeRegexpEscapesEveryOperator() { // NOSONAR
    // Every character the regexp escaping must cover: Lucene operators plus quote, backslash, #,
    // @, &, <, > and ~.
    String reserved = ".?+*|{}[]()\"\\#@&<>~";
    StringBuilder expected = new StringBuilder();
    for (char c : reserved.toCharArray()) {
      // The expected output puts a backslash before each reserved character.
      expected.append('\\').append(c);
    }
    assertEquals(expected.toString(), ProfileSearchConnector.escapeRegexp(reserved));
    // Letters, digits, spaces and commas come out unchanged.
    assertEquals("plain text, 1", ProfileSearchConnector.escapeRegexp("plain text, 1"));
  }

  @Test
  public void testGroupsAreOneClauseOfMembershipTermsAndSubGroupPrefixes() { // NOSONAR
    // Two membership types from the service; the tokens below also carry "*" as a third type.
    Mockito.when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member", "manager"));

    // A duplicated group is counted once
    JsonNode clauses = searchWithDirectory(Map.of(), List.of("/organization/hr", "/spaces/paris", "/organization/hr"));

    // All groups share one clause, matched when any one of its parts matches.
    assertEquals(1, clauses.size());
    JsonNode bool = clauses.get(0).get("bool");
    assertEquals(1, bool.get("minimum_should_match").asInt());

    JsonNode should = bool.get("should");
    List<String> terms = new ArrayList<>();
    // The first should entry is a terms query on permissions; every later entry is a prefix query.
    should.get(0).get("terms").get("permissions").forEach(token -> terms.add(token.asString()));
    List<String> prefixes = new ArrayList<>();
    for (int i = 1; i < should.size(); i++) {
      prefixes.add(should.get(i).get("prefix").get("permissions").asString());
    }

    // Every combination of group, type and inheritance gives a token, such as
    // "member:/organization/hr" or "inherited:member:/organization/hr".
    assertEquals(2 * 3 * 2, terms.size()); // 2 groups, 3 membership types, direct and inherited
    assertTrue(terms.containsAll(List.of("member:/organization/hr",
                                         "inherited:member:/organization/hr",
                                         "*:/organization/hr",
                                         "manager:/spaces/paris",
                                         "inherited:*:/spaces/paris")));
    // One sub-group prefix per group, membership type and inheritance
    assertEquals(2 * 3 * 2, prefixes.size());
    // Each prefix is the token plus '/', so "member:/organization/hr/" also matches members of a
    // sub-group such as /organization/hr/payroll.
    assertTrue(prefixes.containsAll(List.of("member:/organization/hr/",
                                            "inherited:manager:/organization/hr/",
                                            "*:/spaces/paris/",
                                            "inherited:*:/spaces/paris/")));
    // A prefix without the '/' would also match a sibling group starting like it
    assertTrue(prefixes.toString(), prefixes.stream().allMatch(prefix -> prefix.endsWith("/")));
  }

  @Test
  public void testGroupsAndAttributesMustBothBeMatched() { // NOSONAR
    // One membership type keeps the group clause small.
    Mockito.when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member"));

    JsonNode clauses = searchWithDirectory(Map.of("department", List.of("HR")), List.of("/organization/hr"));

    // The group clause comes first and the attribute clause second; both sit in the filter array,
    // so a profile must match both.
    assertEquals(2, clauses.size());
    assertTrue(clauses.get(0).get("bool").get("should").get(0).has("terms"));
    assertTrue(clauses.get(1).get("bool").get("should").get(0).has("term"));
  }

  @Test
  public void testNoLiveGroupMatchesNobody() { // NOSONAR
    // An empty group list matches nobody instead of everybody
    JsonNode clauses = searchWithDirectory(Map.of(), List.of());

    // An empty group list gives a match_none clause.
    assertEquals(1, clauses.size());
    assertTrue(clauses.get(0).has("match_none"));
    // No membership types lookup for an empty group list
    Mockito.verify(userPermissionService, Mockito.never()).getMembershipTypes();
  }

  @Test
  public void testNoGroupFilterAddsNoGroupClause() { // NOSONAR
    // With a null group list, only the department clause is added.
    JsonNode clauses = searchWithDirectory(Map.of("department", List.of("HR")), null);

    assertEquals(1, clauses.size());
    assertFalse(clauses.toString(), clauses.toString().contains("permissions"));
  }

  @Test
  public void testGroupIdIsWrittenAsAJsonValue() { // NOSONAR
    Mockito.when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member"));

    // A group id can hold the JSON special characters : it must be written as
    // a JSON value and not assembled in the JSON source of the query.
    String groupId = "/organization/a\"b\\c\"}]";
    JsonNode clauses = searchWithDirectory(Map.of(), List.of(groupId));

    JsonNode should = clauses.get(0).get("bool").get("should");
    // After parsing, the token equals "member:" plus the raw id, so every special character
    // survived the encoding.
    assertEquals("member:" + groupId, should.get(0).get("terms").get("permissions").get(0).asString());
    // The sub-group prefix keeps the raw id too, followed by '/'.
    assertEquals("member:" + groupId + "/", should.get(1).get("prefix").get("permissions").asString());
  }

  @Test
  public void testGuestRestrictionMatchesSpaceMembersConnectionsAndSelf() { // NOSONAR
    Mockito.when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member", "manager"));

    // A duplicated space group is counted once
    JsonNode clauses = searchAsGuest(null, List.of("/spaces/paris", "/spaces/paris"), 42);

    assertEquals(1, clauses.size());
    JsonNode bool = clauses.get(0).get("bool");
    assertEquals(1, bool.get("minimum_should_match").asInt());
    JsonNode should = bool.get("should");
    // One terms query on the spaces, plus one clause for the guest's connections and one for the
    // guest's own profile.
    assertEquals(1 + 2, should.size());

    // Exact membership terms on the guest's spaces
    List<String> terms = new ArrayList<>();
    should.get(0).get("terms").get("permissions").forEach(token -> terms.add(token.asString()));
    // Tokens are checked in order: for each type, the direct token and then the inherited one,
    // with "*" last, giving 1 space × 3 types × 2 tokens.
    assertEquals(List.of("member:/spaces/paris",
                         "inherited:member:/spaces/paris",
                         "manager:/spaces/paris",
                         "inherited:manager:/spaces/paris",
                         "*:/spaces/paris",
                         "inherited:*:/spaces/paris"), terms);

    // The guest's connections
    assertEquals(42, should.get(1).get("term").get("connections").asLong());
    // The guest's own profile
    assertEquals("42", should.get(2).get("ids").get("values").get(0).asString());
    // No sub-group prefix on 'permissions'
    assertFalse(clauses.toString(), clauses.toString().contains("prefix"));
  }

  @Test
  public void testGuestInNoSpaceMatchesConnectionsAndSelfOnly() { // NOSONAR
    // A guest who belongs to no space.
    JsonNode clauses = searchAsGuest(null, List.of(), 42);

    assertEquals(1, clauses.size());
    JsonNode should = clauses.get(0).get("bool").get("should");
    // Only the connections clause and the guest's own profile remain.
    assertEquals(2, should.size());
    assertTrue(should.get(0).has("term"));
    assertTrue(should.get(1).has("ids"));
    // Not matching nobody : a guest sees his connections and himself.
    assertFalse(clauses.toString(), clauses.toString().contains("permissions"));
    assertFalse(clauses.toString(), clauses.toString().contains("match_none"));
    // No membership types lookup for an empty group list
    Mockito.verify(userPermissionService, Mockito.never()).getMembershipTypes();
  }

  @Test
  public void testGuestRestrictionIsANDedWithTheGroupFilterNeverMerged() { // NOSONAR
    Mockito.when(userPermissionService.getMembershipTypes()).thenReturn(List.of("member"));

    // The group filter and the guest restriction stay separate clauses
    JsonNode clauses = searchAsGuest(List.of("/organization/hr"), List.of("/spaces/paris"), 42);

    // The group clause comes first and the guest clause second, each holding only its own groups.
    assertEquals(2, clauses.size());
    String groupClause = clauses.get(0).toString();
    String guestClause = clauses.get(1).toString();
    assertTrue(groupClause, groupClause.contains("member:/organization/hr"));
    assertFalse(groupClause, groupClause.contains("/spaces/paris"));
    assertTrue(guestClause, guestClause.contains("member:/spaces/paris"));
    assertFalse(guestClause, guestClause.contains("/organization/hr"));
    // One lookup of membership types serves both clauses.
    Mockito.verify(userPermissionService, Mockito.times(1)).getMembershipTypes();
  }

  @Test
  public void testNoGuestAddsNoGuestRestriction() { // NOSONAR
    // No guest identity is set, so no connections or ids clauses are added.
    JsonNode clauses = searchWithDirectory(Map.of("department", List.of("HR")), null);

    assertFalse(clauses.toString(), clauses.toString().contains("connections"));
    assertFalse(clauses.toString(), clauses.toString().contains("\"ids\""));
  }

  @Test
  public void testGuestRestrictionAloneMakesTheFilterNonEmpty() { // NOSONAR
    ProfileFilter filter = new ProfileFilter();
    assertTrue(filter.isEmpty());

    filter.setGuestIdentityId(42L);
    // An empty space list still counts once the guest id is set.
    filter.setViewerSpaceGroupIds(List.of());
    assertFalse(filter.isEmpty());
  }

  // Performs a search as a guest, with the optional directory groups, and
  // returns the filter clauses of the query.
  private JsonNode searchAsGuest(List<String> directoryGroups, List<String> spaceGroups, long guestIdentityId) {
    // No hits, since only the request sent is checked.
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString())).thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    // A null directoryGroups list means no directory filter at all, not an empty one.
    if (directoryGroups != null) {
      // An empty attribute map, so the directory filter carries only groups.
      PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(Map.of());
      directoryFilter.setGroups(directoryGroups);
      filter.setDirectoryFilter(directoryFilter);
    }
    filter.setViewerSpaceGroupIds(spaceGroups);
    // Setting the guest identity turns on the guest restriction clause.
    filter.setGuestIdentityId(guestIdentityId);
    connector.search(null, filter, null, 0, 10);

    // Returns the array of filter clauses the connector built.
    return capturedQuery().get("query")
                          .get("constant_score")
                          .get("filter")
                          .get("bool")
                          .get("filter");
  }

  // Performs a search with the directory/groups of the filter and returns
  // the filter clauses of the query.
  private JsonNode searchWithDirectory(Map<String, List<String>> attributes, List<String> groups) {
    // Lenient, since a search with no attributes may never read the settings, and the strict
    // runner would fail on a stub that goes unused.
    Mockito.lenient().when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString())).thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(attributes);
    // A null list means no group filter; an empty list means a filter that matches nobody.
    directoryFilter.setGroups(groups);
    filter.setDirectoryFilter(directoryFilter);
    connector.search(null, filter, null, 0, 10);

    return capturedQuery().get("query")
                          .get("constant_score")
                          .get("filter")
                          .get("bool")
                          .get("filter");
  }

  // Performs a search with the directory attributes of the filter and returns
  // the filter clauses of the query.
  private JsonNode searchWithDirectory(Map<String, List<String>> attributes) {
    // A strict stub, so the test fails if the connector never reads the settings.
    Mockito.when(profilePropertyService.getPropertySettings()).thenReturn(settings);
    Mockito.when(client.sendRequest(ArgumentMatchers.anyString(), ArgumentMatchers.anyString())).thenReturn(NO_HITS);

    ProfileFilter filter = new ProfileFilter();
    // Only attributes are set; the groups stay unset, so no group clause is added.
    filter.setDirectoryFilter(new PeopleDirectoryFilter(attributes));
    connector.search(null, filter, null, 0, 10);

    return capturedQuery().get("query")
                          .get("constant_score")
                          .get("filter")
                          .get("bool")
                          .get("filter");
  }

  // Parses the last query sent to the profile index of the connector
  private JsonNode capturedQuery() { // NOSONAR
    // Captures the body of each request sent to the client.
    ArgumentCaptor<String> query = ArgumentCaptor.forClass(String.class);
    // Only requests sent with INDEX are captured, and getValue returns the last of them.
    Mockito.verify(client, Mockito.atLeastOnce()).sendRequest(query.capture(), ArgumentMatchers.eq(INDEX));
    return JSON_MAPPER.readTree(query.getValue());
  }

  private static ProfilePropertySetting setting(String name, boolean multiValued) { // NOSONAR
    ProfilePropertySetting setting = new ProfilePropertySetting();
    // The id is the name's hash code, so the same name always gives the same id.
    setting.setId((long) name.hashCode());
    setting.setPropertyName(name);
    // Visible and active by default, with no parent id, so the attribute is offered unless a test
    // changes it.
    setting.setVisible(true);
    setting.setActive(true);
    setting.setMultiValued(multiValued);
    return setting;
  }

}
