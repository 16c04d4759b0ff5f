/*
 * Checks PeopleDirectoryService against Mockito mocks of the portal ACL, layout, profile property,
 * translation, identity, relationship and profile search services. setUp registers four profile
 * property settings and a page whose layout holds window 42. Helpers build settings and page or
 * site layouts, and wrap the long search signature. The tests cover validating and normalizing a
 * stored JSON attribute filter, reading it back for search and for the edit panel, and deciding
 * view rights from the page or site that holds the window. They also check the ProfileFilter that
 * search hands to IdentityManager or RelationshipManager, with its limits, viewer criteria and
 * guest restriction.
 */
package io.melbetro.social.people.service;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import io.melbetro.social.people.model.PeopleDirectoryAttribute;
import io.melbetro.social.people.model.PeopleDirectoryAttributeValue;
import io.melbetro.social.people.model.PeopleDirectoryPage;
import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PeopleDirectoryFilterServiceTest {

  /**
   * Viewer name passed to every service call; setUp maps it to the identity mock through userAcl.
   */
  private static final String           USERNAME   = "john";

  /**
   * Id of the Application that pageHolding places in the layout, so by default the window is found
   * on the page itself.
   */
  private static final String           WINDOW_ID  = "42";

  private static final SiteKey          SITE_KEY   = SiteKey.portal("dw");

  /**
   * The page lies in SITE_KEY; layoutService answers getPage only for this key.
   */
  private static final PageKey          PAGE_KEY   = new PageKey(SITE_KEY, "people");

  /**
   * Id of the single option the dropdown setting team gets, and the key under which its
   * translation labels are stubbed.
   */
  private static final long             OPTION_ID  = 7L;

  @Mock
  private UserACL                                                         userAcl;

  @Mock
  private LayoutService                                                   layoutService;

  @Mock
  private UserPortalConfigService                                         userPortalConfigService;

  @Mock
  private ProfilePropertyService                                          profilePropertyService;

  @Mock
  private TranslationService                                              translationService;

  @Mock
  private IdentityManager                                                 identityManager;

  @Mock
  private RelationshipManager                                             relationshipManager;

  @Mock
  private ProfileSearchConnector                                          profileSearchConnector;

  /**
   * Security identity that userAcl hands back for USERNAME; permission stubs and group lists are
   * set against it.
   */
  @Mock
  private org.welvelix.services.security.Identity                     identity;

  /**
   * Paged result the identity and relationship manager stubs return; tests stub load and getSize
   * on it to feed the page that search builds.
   */
  @Mock
  private ListAccess<org.welvelix.social.core.identity.model.Identity> users;

  /**
   * Service under test, built from the mocks above.
   */
  @InjectMocks
  private PeopleDirectoryService                                          peopleDirectoryService;

  /**
   * The profilePropertyService stub hands back this same list object, so a test that adds entries
   * or flips flags after setUp changes what the service reads on its next call.
   */
  private List<ProfilePropertySetting>                                    settings;

  private Page                                                            page;

  @Before
  public void setUp() {
    // Four settings: department is plain text, skills.lang is multi-valued, and team is a dropdown
    // with one option. The tests expect email to be refused as a directory attribute even though
    // its flags match department's.
    settings = new ArrayList<>();
    settings.add(setting("department", false, false));
    settings.add(setting("skills.lang", true, false));
    settings.add(setting("team", false, true));
    settings.add(setting("email", false, false));
    // MockitoJUnitRunner uses strict stubs, which fail a test that leaves a stub unused; these
    // shared stubs are lenient because not every test reaches them.
    lenient().when(profilePropertyService.getPropertySettings()).thenReturn(settings);

    lenient().when(userAcl.getUserIdentity(USERNAME)).thenReturn(identity);

    // The default page holds WINDOW_ID, so view and edit checks go against this page unless a test
    // swaps it out.
    page = pageHolding(WINDOW_ID);
    lenient().when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
  }

  @Test
  public void normalizeAttributeFilterKeepsValidAttributesAndDeduplicatesValues() {
    // Duplicates are dropped and first-seen order is kept: HR, Finance, HR becomes HR, Finance. A
    // dotted name such as skills.lang passes through unchanged.
    String normalized = peopleDirectoryService.normalizeAttributeFilter("{\"department\":[\"HR\",\"Finance\",\"HR\"],\"skills.lang\":[\"C++\"]}");

    JSONObject json = new JSONObject(normalized);
    assertEquals(List.of("HR", "Finance"), json.getJSONArray("department").toList());
    assertEquals(List.of("C++"), json.getJSONArray("skills.lang").toList());

    // A null filter and an empty object both normalize to the empty object.
    assertEquals("{}", peopleDirectoryService.normalizeAttributeFilter(null));
    assertEquals("{}", peopleDirectoryService.normalizeAttributeFilter("{}"));
  }

  @Test
  public void normalizeAttributeFilterRefusesAnAttributeThatIsNotADirectoryAttribute() {
    // Each added setting fails one condition in turn: city is not visible, country is not active
    // and street has a parent. email is refused on flags that look valid, and unknown has no
    // setting at all.
    settings.add(setting("city", false, false));
    settings.getLast().setVisible(false);
    settings.add(setting("country", false, false));
    settings.getLast().setActive(false);
    settings.add(setting("street", false, false));
    settings.getLast().setParentId(3L);

    for (String attribute : List.of("city",  // hidden in the directory settings
                                    "country", // inactive
                                    "street", // a child attribute
                                    "email",
                                    "unknown")) {
      // All five cases end with the same message, so a caller cannot tell one cause from another
      // by the error.
      IllegalArgumentException e = assertThrows(attribute,
                                                IllegalArgumentException.class,
                                                () -> peopleDirectoryService.normalizeAttributeFilter("{\"" + attribute + "\":[\"x\"]}"));
      assertEquals(attribute, "peopleDirectory.unknownAttribute", e.getMessage());
    }
    // no second look at the property settings to tell one apart from the other
    verify(profilePropertyService, never()).getProfileSettingByName(anyString());
  }

  @Test
  public void normalizeAttributeFilterRefusesTheNullAndInvalidForms() {
    // All ten inputs end with the generic invalid message, which differs from the message for an
    // attribute name the directory does not accept.
    for (String value : List.of("not json", // not JSON
                                "[\"department\"]", // not an object
                                "{\"department\":null}", // null values
                                "{\"department\":[\"a\",null]}", // null value in the list
                                "{\"department\":[]}", // empty values
                                "{\"department\":[12]}", // not a string value
                                "{\"department\":\"HR\"}", // not a list of values
                                "{\"department\":[\" \"]}", // blank value - white space
                                "{\"department\":[\"\u00A0\"]}", // blank value - non-breaking space
                                "{\"department\":[\"\uFEFF \"]}")) { // blank value - zero width no-break space
      IllegalArgumentException e = assertThrows(value, IllegalArgumentException.class, () -> peopleDirectoryService.normalizeAttributeFilter(value));
      assertEquals(value, "peopleDirectory.attributeFilter.invalid", e.getMessage());
    }
  }

  @Test
  public void normalizeAttributeFilterReadsBlankValuesAsTheDrawerDoes() {
    // a control character is not a blank value
    JSONObject normalized = new JSONObject(peopleDirectoryService.normalizeAttributeFilter("{\"department\":[\"\\u001F\"]}"));
    // The value is kept, so a value made of U+001F alone counts as non-blank, while the
    // non-breaking and zero-width no-break spaces above count as blank.
    assertEquals(1, normalized.getJSONArray("department").length());
  }

  @Test
  public void normalizeAttributeFilterRefusesValuesBeyondTheBounds() {
    // Eleven extra settings are registered first, so the eleven-attribute input fails on its count
    // rather than on an unknown name.
    for (int i = 0; i < 11; i++) {
      settings.add(setting("attribute" + i, false, false));
    }
    // Inputs one past and exactly at each bound: 11 and 10 attributes, then 21 and 20 values for
    // department.
    String elevenAttributes = IntStream.range(0, 11).mapToObj(index -> "\"attribute" + index + "\":[\"x\"]").collect(Collectors.joining(",", "{", "}"));
    String tenAttributes = IntStream.range(0, 10).mapToObj(index -> "\"attribute" + index + "\":[\"x\"]").collect(Collectors.joining(",", "{", "}"));
    String twentyOneValues = IntStream.range(0, 21).mapToObj(index -> "\"v" + index + "\"").collect(Collectors.joining(",", "{\"department\":[", "]}"));
    String twentyValues = IntStream.range(0, 20).mapToObj(index -> "\"v" + index + "\"").collect(Collectors.joining(",", "{\"department\":[", "]}"));
    assertEquals("peopleDirectory.attributeFilter.tooManyAttributes", assertThrows(IllegalArgumentException.class, () -> peopleDirectoryService.normalizeAttributeFilter(elevenAttributes)).getMessage());
    assertEquals("peopleDirectory.attributeFilter.tooManyValues", assertThrows(IllegalArgumentException.class, () -> peopleDirectoryService.normalizeAttributeFilter(twentyOneValues)).getMessage());

    // 150 characters is the longest value accepted
    String tooLongValue = "{\"department\":[\"" + "x".repeat(151) + "\"]}";
    // A department value of 151 characters is one past the limit and is refused with its own
    // message.
    assertEquals("peopleDirectory.attributeFilter.valueTooLong", assertThrows(IllegalArgumentException.class, () -> peopleDirectoryService.normalizeAttributeFilter(tooLongValue)).getMessage());

    // exactly at the bounds is allowed
    assertEquals(10, new JSONObject(peopleDirectoryService.normalizeAttributeFilter(tenAttributes)).length());
    assertEquals(20, new JSONObject(peopleDirectoryService.normalizeAttributeFilter(twentyValues)).getJSONArray("department").length());
    // A single department value of exactly 150 characters survives, giving one attribute.
    assertEquals(1, new JSONObject(peopleDirectoryService.normalizeAttributeFilter("{\"department\":[\"" + "x".repeat(150) + "\"]}")).length());
  }

  @Test
  public void aStoredFilterThatIsNotAnObjectListsNobodyAndShowsNoAttribute() {
    // a stored value that is not an object lists nobody and shows no attribute
    for (String stored : List.of("[]", "[\"department\"]", "\"department\"", "42", "not json")) {
      // A stored value that is not an object gives no search filter, and the edit panel gets
      // nothing to show.
      assertNull(stored, peopleDirectoryService.getAttributeFilter(stored));
      assertTrue(stored, peopleDirectoryService.getEditorAttributes(stored, Locale.ENGLISH).isEmpty());
    }
    // an invalid list of values lists nobody but its attribute is still shown on the edit panel
    for (String stored : List.of("{\"department\":null}", "{\"department\":[\"a\",null]}", "{\"department\":[]}")) {
      assertNull(stored, peopleDirectoryService.getAttributeFilter(stored));
      assertFalse(stored, peopleDirectoryService.getEditorAttributes(stored, Locale.ENGLISH).isEmpty());
    }
  }

  @Test
  public void getAttributeFilterReadsAnInvalidStoredValueAsListingNobody() {
    // A null stored value means no directory filter and yields an empty map, so the search is not
    // narrowed. An invalid value instead yields null, which lists nobody.
    assertEquals(Map.of(), peopleDirectoryService.getAttributeFilter(null));
    // A valid stored filter comes back as a map from attribute name to its list of values.
    assertEquals(Map.of("department", List.of("HR")), peopleDirectoryService.getAttributeFilter("{\"department\":[\"HR\"]}"));
    // an invalid stored value must not become the empty filter
    assertNull(peopleDirectoryService.getAttributeFilter("{\"department\":null}"));
    assertNull(peopleDirectoryService.getAttributeFilter("{\"department\":[\"a\",null]}"));
    // an attribute that stops being part of the directory lists nobody
    settings.getFirst().setVisible(false);
    // The same stored filter that passed above now gives null, because department has been hidden
    // in the shared settings list.
    assertNull(peopleDirectoryService.getAttributeFilter("{\"department\":[\"HR\"]}"));
  }

  @Test
  public void canViewDirectoryWithTheViewRightOfTheHolder() {
    // The window sits on the page, so the answer follows the viewer's access permission on that
    // page, first true and then false.
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    assertTrue(peopleDirectoryService.canViewDirectory(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));

    when(userAcl.hasAccessPermission(page, identity)).thenReturn(false);
    assertFalse(peopleDirectoryService.canViewDirectory(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void canViewDirectoryWithTheViewRightOfTheSiteHoldingTheWindow() {
    // The page now holds a different window, so the check moves to the site layout, which holds
    // WINDOW_ID, and the site's access permission decides.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(pageHolding("other"));
    PortalConfig site = siteHolding(WINDOW_ID);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasAccessPermission(site, identity)).thenReturn(true);
    assertTrue(peopleDirectoryService.canViewDirectory(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotViewADirectoryNoPageOrSiteHolds() {
    // Neither the page nor the site holds the window, because getPortalConfig is not stubbed here
    // and answers null, so the viewer is refused.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(pageHolding("other"));
    assertFalse(peopleDirectoryService.canViewDirectory(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    // a viewer is mandatory
    assertFalse(peopleDirectoryService.canViewDirectory(PAGE_KEY, SITE_KEY, WINDOW_ID, null));
    // Neither case reaches a page permission check: the answer is false before any permission is
    // asked for.
    verify(userAcl, never()).hasAccessPermission(any(Page.class), any(Identity.class));
  }

  @Test
  public void searchIsRefusedWithoutTheViewRight() {
    // hasAccessPermission is not stubbed here, so it answers false and the search is refused.
    assertThrows(IllegalAccessException.class, () -> search("{}", Map.of(), false, 12));
    // the permission is checked before the search engine is even reached
    verifyNoInteractions(identityManager, relationshipManager);
  }

  @Test
  public void searchRefusesALimitOutOfRange() {
    Map<String, String> noViewerAttribute = Map.of();
    // Both 0 and 101 are refused, while 12 is accepted in the other tests. The view right is not
    // stubbed, yet the range error comes first, so the limit is checked before the permission.
    for (int limit : List.of(0, 101)) {
      assertEquals("peopleDirectory.invalidRange",
                   assertThrows(IllegalArgumentException.class,
                                () -> search("{}", noViewerAttribute, false, limit)).getMessage());
    }
  }

  @Test
  public void searchListsNobodyForAnInvalidStoredFilter() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // The third value names an attribute with no setting; it too lists nobody instead of failing
    // the search.
    for (String stored : List.of("{\"department\":null}", "{\"department\":[\"a\",null]}", "{\"unknown\":[\"a\"]}")) {
      PeopleDirectoryPage result = search(stored, Map.of(), false, 12);
      // The empty result has size 0 and no identities.
      assertEquals(stored, 0, result.size());
      assertTrue(stored, result.identities().isEmpty());
    }
    // Neither manager is touched, so no query runs at all for these values.
    verifyNoInteractions(identityManager, relationshipManager);
  }

  @Test
  public void searchAppliesTheDirectoryFilterAndTheViewerCriteriaTheDirectoryLeavesFree() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // Gives option 7 a French label, which is used when the stored team value is turned into a
    // search value.
    mockOptionLabels();
    // Searching everyone goes through getIdentitiesByProfileFilter with organization and true;
    // only those exact arguments answer with users.
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    org.welvelix.social.core.identity.model.Identity user = new org.welvelix.social.core.identity.model.Identity("5");
    // load is stubbed for offset 0 and the limit 12 that the helper passes, so the page holds this
    // one user, and its size comes from getSize.
    when(users.load(0, 12)).thenReturn(new org.welvelix.social.core.identity.model.Identity[] { user });
    when(users.getSize()).thenReturn(1);

    // the department is fixed by the directory while the email is left free to the viewer
    Map<String, String> viewerAttributes = new HashMap<>();
    // The viewer asks for department Sales, which the directory fixes to HR, so this criterion
    // must be dropped.
    viewerAttributes.put("department", "Sales");
    viewerAttributes.put("email", "example.com");
    // Three stored attributes: department is plain text, team holds option id 7, and skills.lang
    // holds an accented word.
    PeopleDirectoryPage result = search("{\"department\":[\"HR\"],\"team\":[\"" + OPTION_ID + "\"],\"skills.lang\":[\"Développement\"]}",
                                        viewerAttributes,
                                        false,
                                        12);
    assertEquals(1, result.size());
    assertEquals(List.of(user), result.identities());

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));

    Map<String, List<String>> directoryAttributes = filter.getValue().getDirectoryFilter().getAttributes();
    // department passes unchanged, and the viewer's Sales value does not replace it.
    assertEquals(List.of("HR"), directoryAttributes.get("department"));
    // The option id becomes the option value joined by a hyphen to its French label, so
    // Engineering and Ingenierie give Engineering-Ingenierie.
    assertEquals(List.of("Engineering-Ingenierie"), directoryAttributes.get("team"));
    // The accent is stripped, so Développement is searched as Developpement.
    assertEquals(List.of("Developpement"), directoryAttributes.get("skills.lang"));

    // the viewer criteria the directory leaves free are ANDed with the directory filter
    assertEquals(Map.of("email", "example.com"), filter.getValue().getProfileSettings());
    // Only enabled users are searched.
    assertTrue(filter.getValue().isEnabled());
    // all users, internal and external
    assertNull(filter.getValue().getUserType());
    // The helper passes " john d " with spaces around it, and the name reaches the filter trimmed.
    assertEquals("john d", filter.getValue().getName());

    // A search of everyone never touches the relationship manager.
    verifyNoInteractions(relationshipManager);
  }

  @Test
  public void searchWithoutAttributeFilterSetsNoDirectoryFilter() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // An empty stored object is a valid filter with no attributes.
    search("{}", Map.of(), false, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    // With no attributes stored, no directory filter object is set at all.
    assertNull(filter.getValue().getDirectoryFilter());
  }

  @Test
  public void searchOfConnectionsListsTheViewersConnectionsMatchingTheDirectory() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    org.welvelix.social.core.identity.model.Identity viewer = new org.welvelix.social.core.identity.model.Identity("3");
    // A connections search needs the viewer's social identity, here id 3, to name whose
    // connections are searched.
    when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(viewer);
    when(relationshipManager.getConnectionsByFilter(eq(viewer), any())).thenReturn(users);

    search("{\"department\":[\"HR\"]}", Map.of(), true, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(relationshipManager).getConnectionsByFilter(eq(viewer), filter.capture());
    // The stored department value is applied to the connections search just as it is to the
    // everyone search.
    assertEquals(List.of("HR"), filter.getValue().getDirectoryFilter().getAttributes().get("department"));
    // the filter is not empty even without viewer criteria
    assertFalse(filter.getValue().isEmpty());

    // Connections never fall back to the everyone search: only one manager is queried per search.
    verify(identityManager, never()).getIdentitiesByProfileFilter(anyString(), any(), anyBoolean());
  }

  @Test
  public void searchOfConnectionsAppliesTheViewersAdvancedFilterWithinTheDirectory() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    org.welvelix.social.core.identity.model.Identity viewer = new org.welvelix.social.core.identity.model.Identity("3");
    when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(viewer);
    when(relationshipManager.getConnectionsByFilter(eq(viewer), any())).thenReturn(users);

    // two advanced criteria ANDed: the department is fixed by the directory and must
    // keep winning, while the team is left free to the viewer
    search("{\"department\":[\"HR\"]}", Map.of("team", "Eng", "department", "Finance"), true, 12);

    // Captures the filter handed to the relationship manager for viewer 3.
    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(relationshipManager).getConnectionsByFilter(eq(viewer), filter.capture());

    // The viewer's department Finance is dropped because the directory fixes that attribute, so
    // only team stays among the profile settings, while the directory keeps HR.
    assertEquals(Map.of("team", "Eng"), filter.getValue().getProfileSettings());
    assertEquals(List.of("HR"), filter.getValue().getDirectoryFilter().getAttributes().get("department"));
  }

  @Test
  public void searchRestrictsAGuestToTheirSpacesConnectionsAndThemselfByDefault() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // The viewer is in /platform/externals, which makes them a guest in these tests, and also in
    // organization and space groups.
    when(identity.getGroups()).thenReturn(Set.of("/platform/externals", "/platform/users", "/organization/hr", "/spaces/paris"));
    // Identity 3 is the guest's own social identity, which the filter carries as the self
    // criterion.
    when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(new org.welvelix.social.core.identity.model.Identity("3"));
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // the restriction applies when no value, an empty one or any value other than false is stored
    for (String stored : Arrays.asList(null, "true", "", "yes")) {
      // Four searches, one for each stored value, all with an empty filter and no viewer criteria.
      search("{}", stored, Map.of(), false, 12);
    }
    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    // All four searches reach the query, and each captured filter is checked below.
    verify(identityManager, times(4)).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    for (ProfileFilter captured : filter.getAllValues()) {
      // The guest's own identity id 3 is carried in every captured filter.
      assertEquals(Long.valueOf(3L), captured.getGuestIdentityId());
      // only the space groups of the viewer are kept
      assertEquals(List.of("/spaces/paris"), captured.getViewerSpaceGroupIds());
      // the filter is not empty even without profile criteria
      assertFalse(captured.isEmpty());
    }
  }

  @Test
  public void searchRestrictsAGuestsConnectionsToo() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // An external with no other group at all.
    when(identity.getGroups()).thenReturn(Set.of("/platform/externals"));
    org.welvelix.social.core.identity.model.Identity viewer = new org.welvelix.social.core.identity.model.Identity("3");
    when(identityManager.getOrCreateUserIdentity(USERNAME)).thenReturn(viewer);
    when(relationshipManager.getConnectionsByFilter(eq(viewer), any())).thenReturn(users);

    search("{}", null, Map.of(), true, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(relationshipManager).getConnectionsByFilter(eq(viewer), filter.capture());
    // Connections searches get the guest's self criterion too.
    assertEquals(Long.valueOf(3L), filter.getValue().getGuestIdentityId());
    // an external in no space has no space group
    assertEquals(List.of(), filter.getValue().getViewerSpaceGroupIds());
  }

  @Test
  public void searchLeavesAGuestUnrestrictedWhenTheSettingIsOff() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // Lenient because the groups need not be read when the restriction is off.
    lenient().when(identity.getGroups()).thenReturn(Set.of("/platform/externals", "/spaces/paris"));
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // " false " with spaces around it turns the restriction off, while guestRestrictionFailsClosed
    // shows that FALSE in capitals does not.
    search("{}", " false ", Map.of(), false, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    // Neither guest field is set, even though the viewer is external and in a space.
    assertNull(filter.getValue().getGuestIdentityId());
    assertNull(filter.getValue().getViewerSpaceGroupIds());
  }

  @Test
  public void searchLeavesAnInternalViewerUnrestricted() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // Without the /platform/externals group the viewer is internal, even though they belong to a
    // space.
    when(identity.getGroups()).thenReturn(Set.of("/platform/users", "/spaces/paris"));
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    search("{}", null, Map.of(), false, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    // An internal viewer gets neither a self criterion nor a list of space groups.
    assertNull(filter.getValue().getGuestIdentityId());
    assertNull(filter.getValue().getViewerSpaceGroupIds());
    // no self criterion is looked up for an internal viewer
    verify(identityManager, never()).getOrCreateUserIdentity(anyString());
  }

  @Test
  public void searchListsNobodyToAGuestWithoutSocialIdentity() throws Exception {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // getOrCreateUserIdentity is not stubbed, so it answers null for this guest.
    when(identity.getGroups()).thenReturn(Set.of("/platform/externals", "/spaces/paris"));
    lenient().when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);
    // A count of 7 would show in the result if the query ran anyway; the stubs are lenient because
    // it must not.
    lenient().when(users.getSize()).thenReturn(7);

    PeopleDirectoryPage result = search("{}", null, Map.of(), false, 12);

    // The guest gets an empty page instead of an unrestricted one.
    assertEquals(0, result.size());
    // without a self identity there is no self criterion to apply - the query must not run
    verify(identityManager, never()).getIdentitiesByProfileFilter(anyString(), any(), anyBoolean());
  }

  @Test
  public void guestRestrictionFailsClosed() {
    // Only the exact lowercase false turns the restriction off; null, true, FALSE and 0 all keep
    // it on.
    assertTrue(peopleDirectoryService.isGuestRestriction(null));
    assertTrue(peopleDirectoryService.isGuestRestriction("true"));
    assertTrue(peopleDirectoryService.isGuestRestriction("FALSE"));
    assertTrue(peopleDirectoryService.isGuestRestriction("0"));
    assertFalse(peopleDirectoryService.isGuestRestriction("false"));

    // anything but false is stored as true
    assertEquals("false", peopleDirectoryService.normalizeGuestRestriction("false"));
    // Any other value, and null as well, normalizes to true.
    assertEquals("true", peopleDirectoryService.normalizeGuestRestriction("anything"));
    assertEquals("true", peopleDirectoryService.normalizeGuestRestriction(null));
  }

  @Test
  public void directoryAttributeNamesAreTheStoredAttributesOnly() {
    // Names come back in stored order, and only names that are directory attributes are kept.
    assertEquals(List.of("department", "skills.lang"),
                 peopleDirectoryService.getDirectoryAttributeNames("{\"department\":[\"HR\"],\"skills.lang\":[\"C++\"]}"));
    assertEquals(List.of(), peopleDirectoryService.getDirectoryAttributeNames("{}"));
    // A null stored value has no attribute names, the same as an empty object.
    assertEquals(List.of(), peopleDirectoryService.getDirectoryAttributeNames(null));
    // an attribute that is not a directory attribute is left out
    assertEquals(List.of(), peopleDirectoryService.getDirectoryAttributeNames("{\"unknown\":[\"x\"]}"));
  }

  @Test
  public void searchRefusesAViewerAttributeThatIsNotSelectable() {
    when(userAcl.hasAccessPermission(page, identity)).thenReturn(true);
    // department is hidden, so the viewer may no longer pick it as a criterion.
    settings.getFirst().setVisible(false);

    Map<String, String> hiddenAttribute = Map.of("department", "HR");
    Map<String, String> unknownAttribute = Map.of("unknown", "HR");

    // A hidden attribute and a name with no setting are refused with the same message.
    assertEquals("peopleDirectory.unknownAttribute",
                 assertThrows(IllegalArgumentException.class, () -> search("{}", hiddenAttribute, false, 12)).getMessage());
    assertEquals("peopleDirectory.unknownAttribute",
                 assertThrows(IllegalArgumentException.class, () -> search("{}", unknownAttribute, false, 12)).getMessage());
  }

  @Test
  public void getAttributeValuesIsRefusedToWhoMayNotEditTheSettings() {
    // Listing values needs the edit right on the page, not the view right.
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    assertThrows(IllegalAccessException.class,
                 () -> peopleDirectoryService.getAttributeValues(PAGE_KEY, SITE_KEY, WINDOW_ID, "department", null, USERNAME, Locale.ENGLISH));
    // The refusal comes before the search connector is touched.
    verifyNoInteractions(profileSearchConnector);
  }

  @Test
  public void getAttributeValuesRefusesAnAttributeThatIsNotADirectoryAttribute() {
    when(userAcl.hasEditPermission(page, identity)).thenReturn(true);
    // email is refused here too, with the same message as a name that has no setting.
    for (String attribute : List.of("email", "unknown")) {
      assertEquals("peopleDirectory.unknownAttribute",
                   assertThrows(IllegalArgumentException.class,
                                () -> peopleDirectoryService.getAttributeValues(PAGE_KEY, SITE_KEY, WINDOW_ID, attribute, null, USERNAME, Locale.ENGLISH)).getMessage());
    }
  }

  @Test
  public void getAttributeValuesAnswersTheIndexedValues() throws Exception {
    when(userAcl.hasEditPermission(page, identity)).thenReturn(true);
    // the search term is trimmed and values longer than 150 characters are left out
    when(profileSearchConnector.getAttributeValues("skills.lang", true, "C+", 50)).thenReturn(List.of("C++", "C+" + "x".repeat(149), "C+"));

    // " C+ " is trimmed to C+, which the stub expects along with true and 50. Of the three indexed
    // values, the 151-character one is dropped, and each kept value becomes a pair whose name and
    // label are both the value.
    List<PeopleDirectoryAttributeValue> values = peopleDirectoryService.getAttributeValues(PAGE_KEY, SITE_KEY, WINDOW_ID, "skills.lang", " C+ ", USERNAME, Locale.ENGLISH);
    assertEquals(List.of(new PeopleDirectoryAttributeValue("C++", "C++"), new PeopleDirectoryAttributeValue("C+", "C+")), values);
  }

  @Test
  public void getAttributeValuesAnswersTheOptionsOfADropdown() throws Exception {
    when(userAcl.hasEditPermission(page, identity)).thenReturn(true);
    // The label is asked for in the requested locale, French here, for the team option.
    when(translationService.getTranslationLabelOrDefault("propertySettingOption", OPTION_ID, "optionValue", Locale.FRENCH)).thenReturn("Ingénierie");

    List<PeopleDirectoryAttributeValue> values = peopleDirectoryService.getAttributeValues(PAGE_KEY, SITE_KEY, WINDOW_ID, "team", null, USERNAME, Locale.FRENCH);
    // the name is the option id
    assertEquals(List.of(new PeopleDirectoryAttributeValue(String.valueOf(OPTION_ID), "Ingénierie")), values);
    // Dropdown values come from the setting's options, so the search index is never queried.
    verify(profileSearchConnector, never()).getAttributeValues(anyString(), anyBoolean(), any(), anyInt());
  }

  @Test
  public void getEditorAttributesFlagsTheAttributesNoLongerAvailable() {
    // department is hidden, so its stored entry is still listed with its value but marked as no
    // longer available.
    settings.getFirst().setVisible(false);
    lenient().when(translationService.getTranslationLabelOrDefault("propertySettingOption", OPTION_ID, "optionValue", Locale.ENGLISH)).thenReturn("Engineering");

    List<PeopleDirectoryAttribute> attributes = peopleDirectoryService.getEditorAttributes("{\"department\":[\"HR\"],\"team\":[\"" + OPTION_ID + "\"],\"skills.lang\":[\"a\",null]}",
                                                                                           Locale.ENGLISH);
    // All three stored attributes are listed, in stored order.
    assertEquals(3, attributes.size());
    assertEquals(new PeopleDirectoryAttribute("department", List.of(new PeopleDirectoryAttributeValue("HR", "HR")), false), attributes.get(0));
    // a dropdown value is named by its option id
    assertEquals(new PeopleDirectoryAttribute("team",
                                              List.of(new PeopleDirectoryAttributeValue(String.valueOf(OPTION_ID), "Engineering")),
                                              true),
                 attributes.get(1));
    // a corrupted list of values is shown without values
    assertTrue(attributes.get(2).available());
    assertTrue(attributes.get(2).values().isEmpty());

    // A stored value that is not JSON yields no attributes to edit.
    assertTrue(peopleDirectoryService.getEditorAttributes("not json", Locale.ENGLISH).isEmpty());
  }

  @Test
  public void getEditorAttributesKeepsAnAvailableAttributeWhoseValuesTheDirectoryRefuses() {
    // values the directory refuses are still shown to the owner, while narrowing by them is refused
    String twentyOneValues = IntStream.range(0, 21).mapToObj(index -> "\"v" + index + "\"").collect(Collectors.joining(",", "[", "]"));
    // Stored department with 21 values, one past the bound that normalizing enforces.
    String stored = "{\"department\":" + twentyOneValues + "}";
    List<PeopleDirectoryAttribute> attributes = peopleDirectoryService.getEditorAttributes(stored, Locale.ENGLISH);
    assertTrue(attributes.getFirst().available());
    // All 21 values are listed for the owner, yet the same stored value gives no search filter.
    assertEquals(21, attributes.getFirst().values().size());
    assertNull(peopleDirectoryService.getAttributeFilter(stored));
  }

  /**
   * Shorthand with no stored guest restriction, which then defaults to on; this matters only when
   * the viewer is a guest.
   */
  private PeopleDirectoryPage search(String storedFilter, Map<String, String> viewerAttributes, boolean connectionsOnly, int limit) throws IllegalAccessException {
    return search(storedFilter, null, viewerAttributes, connectionsOnly, limit);
  }

  private PeopleDirectoryPage search(String storedFilter,
                                     String storedGuestRestriction,
                                     Map<String, String> viewerAttributes,
                                     boolean connectionsOnly,
                                     int limit) throws IllegalAccessException {
    // Fills in the fixed page, site and window, offset 0 and the name " john d " with spaces
    // around it. The two nulls after the stored filter are the same in every test.
    return peopleDirectoryService.search(PAGE_KEY, SITE_KEY, WINDOW_ID,
                                         storedFilter, null, null, storedGuestRestriction,
                                         " john d ", viewerAttributes, connectionsOnly, USERNAME, 0, limit);
  }

  /**
   * Stubs a translation field whose only label is the French Ingenierie for option 7; search joins
   * it to the option value.
   */
  private void mockOptionLabels() throws Exception {
    TranslationField translationField = mock(TranslationField.class);
    when(translationField.getLabels()).thenReturn(Map.of(Locale.FRENCH, "Ingenierie"));
    when(translationService.getTranslationField("propertySettingOption", OPTION_ID, "optionValue")).thenReturn(translationField);
  }

  /**
   * Builds a visible, active text setting with an id derived from the name's hash. A dropdown
   * setting also gets one option, with id OPTION_ID and value Engineering.
   */
  private static ProfilePropertySetting setting(String name, boolean multiValued, boolean dropdown) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId((long) Math.abs(name.hashCode()));
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setVisible(true);
    setting.setActive(true);
    setting.setMultiValued(multiValued);
    setting.setDropdownList(dropdown);
    if (dropdown) {
      ProfilePropertyOption option = new ProfilePropertyOption();
      option.setId(OPTION_ID);
      option.setValue("Engineering");
      setting.setPropertyOptions(List.of(option));
    }
    return setting;
  }

  /**
   * A page whose layout is one container holding one application with the given window id;
   * canViewDirectory looks in this layout for the window.
   */
  private Page pageHolding(String windowId) {
    Page holdingPage = new Page();
    holdingPage.setChildren(new ArrayList<>(List.of(containerHolding(windowId))));
    return holdingPage;
  }

  /**
   * The same layout placed under the site's portal layout, for the check that falls back to the
   * site.
   */
  private PortalConfig siteHolding(String windowId) {
    PortalConfig site = new PortalConfig();
    site.getPortalLayout().setChildren(new ArrayList<>(List.of(containerHolding(windowId))));
    return site;
  }

  /**
   * The application is built with the window id, and that id is what the view checks match against
   * WINDOW_ID.
   */
  private Container containerHolding(String windowId) {
    Application application = new Application(windowId);
    Container container = new Container();
    container.setChildren(new ArrayList<>(List.of(application)));
    return container;
  }

}
