package io.melbetro.social.people.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.PeopleDirectoryEditorGroups;
import io.melbetro.social.people.model.PeopleDirectoryGroup;
import io.melbetro.social.translation.service.TranslationService;

import java.util.ArrayList;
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
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PeopleDirectoryGroupFilterServiceTest {

  private static final String MANAGER         = "mary"; // Manager of groups /spaces/paris, /organization/hr
  private static final String ADMIN           = "root"; // Super user of the platform
  private static final String EDITOR          = "john"; // Page editor, not a manager
  private static final String EXTERNAL        = "guest"; // External user

  private static final String MANAGER_TYPE    = "manager"; // Allows its holder to administrate the group

  private static final String WINDOW_ID       = "42"; // Directory window on the page
  private static final SiteKey SITE_KEY       = SiteKey.portal("dw");
  private static final PageKey PAGE_KEY       = new PageKey(SITE_KEY, "people");

  private static final String PARIS           = "/spaces/paris"; // Group of a space
  private static final String LYON            = "/spaces/lyon"; // Group of a space not managed by the manager
  private static final String HR              = "/organization/hr"; // Group of the organization tree
  private static final String ADMIN_GROUP     = "/platform/x"; // Group not managed by the manager
  /**
   * Never stubbed, so findGroupById and getSpaceByGroupId return the Mockito default of null for
   * it.
   */
  private static final String GONE            = "/organization/gone"; // Group that does not exist

  @Mock
  private UserACL                  userAcl;

  @Mock
  private LayoutService            layoutService;

  @Mock
  private UserPortalConfigService  userPortalConfigService;

  @Mock
  private ProfilePropertyService   profilePropertyService;

  @Mock
  private TranslationService       translationService;

  @Mock
  private IdentityManager          identityManager;

  @Mock
  private RelationshipManager      relationshipManager;

  @Mock
  private ProfileSearchConnector   profileSearchConnector;

  @Mock
  private UserPermissionService    userPermissionService;

  @Mock
  private OrganizationService      organizationService;

  @Mock
  private SpaceService             spaceService;

  @Mock
  private GroupHandler             groupHandler;

  /**
   * Returned by the profile search so search can run. The tests inspect only the captured
   * ProfileFilter.
   */
  @Mock
  private ListAccess<Identity>     users;

  @InjectMocks
  private PeopleDirectoryService   peopleDirectoryService;

  /**
   * Keeps the exact security identity that userAcl.getUserIdentity returns for each user, so tests
   * can stub permission checks on that same instance.
   */
  private final Map<String, org.welvelix.services.security.Identity> identities = new HashMap<>();

  private Page page;

  @Before
  public void setUp() throws Exception {
    // MockitoJUnitRunner reports stubs a test never uses. setUp stubs are lenient because each
    // test uses only some of them.
    lenient().when(userAcl.getAdminMSType()).thenReturn(MANAGER_TYPE);
    for (String username : List.of(MANAGER, ADMIN, EDITOR)) {
      org.welvelix.services.security.Identity identity = mock(org.welvelix.services.security.Identity.class);
      identities.put(username, identity);
      lenient().when(userAcl.getUserIdentity(username)).thenReturn(identity);
      // Only root is an administrator; mary and john get false.
      lenient().when(userAcl.isAdministrator(identity)).thenReturn(ADMIN.equals(username));
    }
    // In Mockito the last matching stubbing wins. So the specific MANAGER stub must follow this
    // catch-all. In the reverse order, anyString would also answer for MANAGER.
    lenient().when(userPermissionService.getPermissionTokens(anyString())).thenReturn(List.of());
    // Tokens are "type:groupId", optionally prefixed by "inherited:". Only the direct manager
    // token on paris and the star token on hr grant management. The managed set is therefore
    // {paris, hr}.
    lenient().when(userPermissionService.getPermissionTokens(MANAGER))
             .thenReturn(List.of(MANAGER_TYPE + ":" + PARIS, // Direct manager of a space group
                                 // Star membership on an organization group
                                 "*:" + HR,
                                 // Plain membership, no administration
                                 "member:" + LYON,
                                 // Inherited membership, not a direct one
                                 "inherited:" + MANAGER_TYPE + ":" + LYON));
    lenient().when(organizationService.getGroupHandler()).thenReturn(groupHandler);
    group(PARIS, "paris", "Paris office");
    group(LYON, "lyon", "Lyon office");
    group(HR, "hr", "Human resources");
    // Group x and group hr have no space stubbed. Only paris (space id "3") and lyon (space id
    // "4") are space groups.
    group(ADMIN_GROUP, "x", "Board");
    space(PARIS, "3", "Paris office");
    space(LYON, "4", "Lyon office");
    // The page returned for PAGE_KEY holds an application with id WINDOW_ID, the window passed to
    // the service calls. Permission stubs in the tests are keyed on this same page instance.
    page = pageHolding(WINDOW_ID);
    lenient().when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
  }

  @Test
  public void canSetGroupFilterHoldsForAnAdministratorOrADirectManagerOnly() {
    assertTrue(peopleDirectoryService.canSetGroupFilter(ADMIN));
    assertTrue(peopleDirectoryService.canSetGroupFilter(MANAGER));
    // A page editor manages no group
    assertFalse(peopleDirectoryService.canSetGroupFilter(EDITOR));
    // No username holds no right
    assertFalse(peopleDirectoryService.canSetGroupFilter(null));
    // An unknown user holds no right
    assertFalse(peopleDirectoryService.canSetGroupFilter("unknown"));
  }

  @Test
  public void managedGroupsAreTheDirectManagerAndStarMembershipsOnly() {
    assertEquals(Set.of(PARIS, HR), peopleDirectoryService.getManagedGroupIds(MANAGER));
    // Inherited, plain and malformed tokens grant no management
    when(userPermissionService.getPermissionTokens(EDITOR)).thenReturn(List.of("inherited:*:" + HR,
                                                                               "member:" + PARIS,
                                                                               "malformed"));
    assertEquals(Set.of(), peopleDirectoryService.getManagedGroupIds(EDITOR));
    assertFalse(peopleDirectoryService.canSetGroupFilter(EDITOR));
  }

  @Test
  public void normalizeGroupFilterKeepsTheStoredValueForAnEditorWhoMayNotSetIt() {
    // An editor holds no administration right on any group
    String stored = stored(ADMIN_GROUP, null);
    // john may not set the group filter. Whatever is posted, the stored value comes back
    // unchanged.
    assertEquals(stored, peopleDirectoryService.normalizeGroupFilter("[]", stored, EDITOR));
    assertEquals(stored, peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]", stored, EDITOR));
    // Nothing applied, the restriction stays absent whatever was posted
    assertEquals("[]", peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]", null, EDITOR));
  }

  @Test
  public void normalizeGroupFilterKeepsTheGroupsAManagerCannotSelectAndReplacesTheOthers() {
    // The manager cannot select group x but can select groups paris and hr
    String stored = "[" + entry(ADMIN_GROUP, null) + "," + entry(PARIS, "3") + "]";
    // Stored [x, paris], posted [hr], result [x, hr]. Entries mary cannot select are kept ahead of
    // the posted ones. Paris is dropped because she could select it and did not post it.
    JSONArray groups = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + HR + "\"]", stored, MANAGER));
    assertEquals(2L, groups.length());
    assertEquals(ADMIN_GROUP, groups.getJSONObject(0).getString("groupId")); // Kept, not selectable
    assertEquals(HR, groups.getJSONObject(1).getString("groupId")); // Replaced the managed group /spaces/paris
    assertTrue(groups.getJSONObject(1).isNull("spaceId")); // Not a space group
  }

  @Test
  public void normalizeGroupFilterStoresASpaceGroupWithTheIdOfItsSpace() {
    // Duplicates are dropped
    JSONArray groups = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\",\"" + PARIS + "\"]",
                                                                                 null,
                                                                                 MANAGER));
    assertEquals(1L, groups.length());
    assertEquals(PARIS, groups.getJSONObject(0).getString("groupId"));
    assertEquals("3", groups.getJSONObject(0).getString("spaceId")); // Identity of the space, not its group
  }

  @Test
  public void normalizeGroupFilterStoresARecreatedSpaceGroupWithItsNewSpace() {
    // The space keeps its group id but a new identity was given to it
    JSONArray groups = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]",
                                                                                 stored(PARIS, "99"),
                                                                                 MANAGER));
    assertEquals(1L, groups.length());
    assertEquals(PARIS, groups.getJSONObject(0).getString("groupId"));
    // The stored space id "99" no longer matches the space of paris, so it is rewritten to the
    // current "3".
    assertEquals("3", groups.getJSONObject(0).getString("spaceId")); // The stored space id is replaced by the current one
    // The groups of the filter remain matchable after the normalization
    assertEquals(List.of(PARIS), peopleDirectoryService.getGroupFilter(groups.toString(), null));
  }

  @Test
  public void normalizeGroupFilterRefusesAGroupTheEditorCannotSelect() {
    for (String groupId : List.of(LYON, ADMIN_GROUP, GONE)) {
      IllegalArgumentException e = assertThrows(groupId,
                                                IllegalArgumentException.class,
                                                () -> peopleDirectoryService.normalizeGroupFilter("[\"" + groupId + "\"]",
                                                                                                  null,
                                                                                                  MANAGER));
      // The group id is the assertion message, so a failure names the group that slipped through.
      // Lyon is refused because mary's management of it is only inherited.
      assertEquals(groupId, "peopleDirectory.groupFilter.notSelectable", e.getMessage());
    }
    // An administrator may select any existing group, including a group of a space
    assertEquals(1L, new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + LYON + "\"]", null, ADMIN)).length());
    // Not even an administrator may select a group that does not exist anymore
    assertEquals("peopleDirectory.groupFilter.notSelectable",
                 assertThrows(IllegalArgumentException.class,
                              () -> peopleDirectoryService.normalizeGroupFilter("[\"" + GONE + "\"]", null, ADMIN))
                                                           .getMessage());
  }

  @Test
  public void normalizeGroupFilterKeepsTheOtherLiveGroupsAndDropsTheVanishedOnes() {
    // Stored: group x is kept because not selectable by the manager, group gone vanished since then
    String stored = "[" + entry(ADMIN_GROUP, null) + "," + entry(GONE, null) + "," + entry(PARIS, "3") + "]";
    // Nothing posted, the vanished group is dropped (group x is kept, not selectable)
    JSONArray off = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[]", stored, MANAGER));
    // Stored [x, gone, paris], posted [], result [x]. Gone is dropped because it no longer exists.
    // Paris is dropped because mary could select it and did not post it.
    assertEquals(1L, off.length());
    assertEquals(ADMIN_GROUP, off.getJSONObject(0).getString("groupId"));
    // The saved value never holds a group that no longer exists
    JSONArray on = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]", stored, MANAGER));
    assertEquals(List.of(ADMIN_GROUP, PARIS),
                 IntStream.range(0, on.length())
                          .mapToObj(i -> on.getJSONObject(i).getString("groupId"))
                          .toList());
    // The settings dialog reopens on the saved value without reporting anything to fix
    PeopleDirectoryEditorGroups saved = peopleDirectoryService.getEditorGroups(on.toString(), null, MANAGER);
    assertFalse(saved.unresolvableGroups());
    assertFalse(saved.missingGroups());
    // An administrator may empty the list, dropping the group kept for the manager
    assertEquals("[]", peopleDirectoryService.normalizeGroupFilter("[]", stored, ADMIN));
  }

  @Test
  public void normalizeGroupFilterRefusesTheSaveWhenAStoredGroupCannotBeLookedUp() throws Exception {
    String stored = "[" + entry(ADMIN_GROUP, null) + "," + entry(PARIS, "3") + "]";
    // The group x cannot be looked up
    when(groupHandler.findGroupById(ADMIN_GROUP)).thenThrow(new IllegalStateException("store down"));
    // Dropping it or emptying the list would both be a silent loss
    for (String posted : List.of("[]", "[\"" + PARIS + "\"]")) {
      // Every posted value must be refused while group x cannot be read. Keeping or dropping x
      // would then be a guess.
      assertThrows(posted, IllegalStateException.class,
                                   () -> peopleDirectoryService.normalizeGroupFilter(posted, stored, MANAGER));
    }
  }

  @Test
  public void editorGroupsNeverShowAnExistingGroupAsMissingOnAStoreFailure() throws Exception {
    String stored = "[" + entry(ADMIN_GROUP, null) + "]";
    // The mocked group, fetched before the failures are set up
    Group board = groupHandler.findGroupById(ADMIN_GROUP);
    for (boolean failFirst : List.of(true, false)) {
      if (failFirst) {
        // doThrow(...).doReturn(...) stubs consecutive calls: the first lookup of group x throws
        // and every later one returns the group. The other branch reverses the order. Between
        // them, whichever lookup the service makes first, one of them fails.
        doThrow(new IllegalStateException("store down")).doReturn(board).when(groupHandler).findGroupById(ADMIN_GROUP);
      } else {
        doReturn(board).doThrow(new IllegalStateException("store down")).when(groupHandler).findGroupById(ADMIN_GROUP);
      }
      // A thrown IllegalStateException is an accepted outcome. Only a wrong answer fails the test:
      // group x reported as missing, or not listed.
      try {
        // Either lookup fails or the other one finds the group, the answer must be the same
        PeopleDirectoryEditorGroups admin = peopleDirectoryService.getEditorGroups(stored, null, ADMIN);
        assertFalse("failFirst=" + failFirst, admin.missingGroups());
        assertEquals("failFirst=" + failFirst, List.of(new PeopleDirectoryGroup(ADMIN_GROUP, "Board")), admin.groups());
      } catch (IllegalStateException e) {
        // The failure may also be reported
      }
    }
  }

  @Test
  public void normalizeGroupFilterNeverDropsAnExistingGroupOnAPassingStoreFailure() throws Exception {
    String stored = "[" + entry(ADMIN_GROUP, null) + "]";
    // The mocked group, fetched before the failures are set up
    Group board = groupHandler.findGroupById(ADMIN_GROUP);
    for (boolean failFirst : List.of(true, false)) {
      if (failFirst) {
        doThrow(new IllegalStateException("store down")).doReturn(board).when(groupHandler).findGroupById(ADMIN_GROUP);
      } else {
        doReturn(board).doThrow(new IllegalStateException("store down")).when(groupHandler).findGroupById(ADMIN_GROUP);
      }
      // Either the save is refused or it keeps group x. Silently dropping an existing group
      // because one lookup failed is the only outcome that fails here.
      try {
        String saved = peopleDirectoryService.normalizeGroupFilter("[]", stored, MANAGER);
        assertEquals("failFirst=" + failFirst, ADMIN_GROUP, new JSONArray(saved).getJSONObject(0).getString("groupId"));
      } catch (IllegalStateException e) {
        // The save may be refused
      }
    }
    // Emptying the list for the administrator succeeds and asks nothing to the group store
    clearInvocations(groupHandler);
    assertEquals("[]", peopleDirectoryService.normalizeGroupFilter("[]", stored, ADMIN));
    verify(groupHandler, never()).findGroupById(ADMIN_GROUP);
  }

  @Test
  public void normalizeGroupFilterRefusesTheInvalidForms() {
    // Rejected in order: non-JSON text, an object instead of an array, a number, an empty id, a
    // null, and a stored-style object. A posted value must be an array of non-empty group id
    // strings.
    for (String value : List.of("not json", "{}", "[1]", "[\"\"]", "[null]", "[{\"groupId\":\"" + PARIS + "\"}]")) {
      IllegalArgumentException e = assertThrows(value,
                                                IllegalArgumentException.class,
                                                () -> peopleDirectoryService.normalizeGroupFilter(value, null, MANAGER));
      assertEquals(value, "peopleDirectory.groupFilter.invalid", e.getMessage());
    }
  }

  @Test
  public void normalizeGroupFilterRefusesMoreThanTwentyLiveGroups() throws Exception {
    // 21 groups, g0 to g20, one over the bound of 20.
    List<String> groupIds = IntStream.range(0, 21).mapToObj(i -> "/organization/g" + i).toList();
    for (String groupId : groupIds) {
      // Name is the last path segment ("/organization/g7" gives "g7"), and the label is the id
      // itself.
      group(groupId, groupId.substring(groupId.lastIndexOf('/') + 1), groupId);
    }
    String posted = groupIds.stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(",", "[", "]"));
    // An administrator may select any group, but not more than 20 of them
    assertEquals("peopleDirectory.groupFilter.tooManyGroups",
                 assertThrows(IllegalArgumentException.class,
                              () -> peopleDirectoryService.normalizeGroupFilter(posted, null, ADMIN))
                                                                                 .getMessage());

    // 20 groups of a manager plus the kept group x exceed the bound, a vanished stored group does not count
    when(userPermissionService.getPermissionTokens(MANAGER))
                                                            .thenReturn(groupIds.subList(0, 20)
                                                                                .stream()
                                                                                .map(id -> MANAGER_TYPE + ":" + id)
                                                                                .toList());
    String twenty = groupIds.subList(0, 20)
                            .stream()
                            .map(id -> "\"" + id + "\"")
                            .collect(Collectors.joining(",", "[", "]"));
    assertEquals("peopleDirectory.groupFilter.tooManyGroups",
                 assertThrows(IllegalArgumentException.class,
                              () -> peopleDirectoryService.normalizeGroupFilter(twenty,
                                                                                stored(ADMIN_GROUP, null),
                                                                                MANAGER))
                                                                                         .getMessage());
    assertEquals(20L,
                 new JSONArray(peopleDirectoryService.normalizeGroupFilter(twenty, stored(GONE, null), MANAGER)).length());
  }

  @Test
  public void groupFilterReadsTheLiveGroupsAndFailsClosed() {
    // Nothing stored, no restriction
    assertNull(peopleDirectoryService.getGroupFilter(null, null));
    assertNull(peopleDirectoryService.getGroupFilter("[]", null));

    // Anything unreadable fails closed, the directory lists nobody
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter("not json", null));
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter("{\"groupId\":\"" + HR + "\"}", null));
    // A bare group id is not a stored entry
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter("[\"" + HR + "\"]", null));

    // A group that does not exist anymore lists nobody
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter(stored(GONE, null), null));
    // The stored space id no longer matches the space of the group
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter(stored(PARIS, "99"), null));
    // A space group stored without its space id
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter(stored(PARIS, null), null));

    // The valid entries are listed, the vanished ones are dropped without emptying the directory
    assertEquals(List.of(HR, PARIS),
                 peopleDirectoryService.getGroupFilter("[" + entry(HR, null) + "," + entry(GONE, null) + "," + entry(PARIS, "3") + "]",
                                                       null));
  }

  @Test
  public void editorGroupsShowTheSelectableGroupsAndOnlyFlagTheOthers() {
    String stored = "[" + entry(ADMIN_GROUP, null) + "," + entry(PARIS, "3") + "," + entry(GONE, null) + "]";

    // Manager of group paris, it holds nothing on group x which cannot be selected again
    PeopleDirectoryEditorGroups manager = peopleDirectoryService.getEditorGroups(stored, null, MANAGER);
    assertEquals(List.of(new PeopleDirectoryGroup(PARIS, "Paris office")), manager.groups());
    assertTrue(manager.otherGroupsApplied());
    assertEquals(1L, manager.otherGroupsCount());
    // A part of the saved selection cannot be resolved
    assertTrue(manager.unresolvableGroups());
    // A stored group no longer exists
    assertTrue(manager.missingGroups());

    // Editor, he cannot select, nor even see, any group of the stored value
    PeopleDirectoryEditorGroups editor = peopleDirectoryService.getEditorGroups(stored, null, EDITOR);
    assertEquals(List.of(), editor.groups());
    assertTrue(editor.otherGroupsApplied());
    assertEquals(0L, editor.otherGroupsCount());
    assertFalse(editor.unresolvableGroups());
    assertTrue(editor.missingGroups());
    // A stored group the manager may select is resolvable and present
    assertFalse(peopleDirectoryService.getEditorGroups(stored(HR, null), null, MANAGER).unresolvableGroups());
    assertFalse(peopleDirectoryService.getEditorGroups(stored(HR, null), null, MANAGER).missingGroups());
    // An existing group is not missing for the editor either
    assertFalse(peopleDirectoryService.getEditorGroups(stored(HR, null), null, EDITOR).missingGroups());

    // Administrator, he selects any existing group, a group of a space included
    PeopleDirectoryEditorGroups admin = peopleDirectoryService.getEditorGroups(stored, null, ADMIN);
    assertEquals(List.of(new PeopleDirectoryGroup(ADMIN_GROUP, "Board"),
                         new PeopleDirectoryGroup(PARIS, "Paris office")),
                 admin.groups());
    assertFalse(admin.otherGroupsApplied());
    assertEquals(0L, admin.otherGroupsCount());
    // No other group applied when the stored groups vanished or none is stored
    assertFalse(peopleDirectoryService.getEditorGroups(stored(GONE, null), null, EDITOR).otherGroupsApplied());
    assertFalse(peopleDirectoryService.getEditorGroups("[]", null, EDITOR).otherGroupsApplied());
  }

  @Test
  public void editorGroupsFlagAStoredValueTheDirectoryCannotReadSoThatTurningItOffClearsIt() {
    // Forms the resolver reads as "nobody", not "everybody"
    for (String invalid : List.of("not json", "{}", "[\"" + HR + "\"]")) {
      // The directory shows nobody
      assertEquals(invalid, List.of(), peopleDirectoryService.getGroupFilter(invalid, null));

      // Whoever may set the groups is told the stored value cannot be resolved
      assertTrue(invalid, peopleDirectoryService.getEditorGroups(invalid, null, MANAGER).unresolvableGroups());
      assertTrue(invalid, peopleDirectoryService.getEditorGroups(invalid, null, ADMIN).unresolvableGroups());
      // So that turning the filter off clears the value
      assertTrue(invalid, peopleDirectoryService.getEditorGroups(invalid, null, MANAGER).groupFilterInvalid());
      // An editor who may not set the groups is not told
      assertFalse(invalid, peopleDirectoryService.getEditorGroups(invalid, null, EDITOR).unresolvableGroups());
      assertFalse(invalid, peopleDirectoryService.getEditorGroups(invalid, null, EDITOR).groupFilterInvalid());
      // Everyone is told that the filter reaches no group
      assertTrue(invalid, peopleDirectoryService.getEditorGroups(invalid, null, EDITOR).missingGroups());
      assertTrue(invalid, peopleDirectoryService.getEditorGroups(invalid, null, MANAGER).missingGroups());

      // Saving an empty selection clears the invalid value instead of refusing the save
      assertEquals(invalid, "[]", peopleDirectoryService.normalizeGroupFilter("[]", invalid, MANAGER));
    }

    // A filter only partly readable
    String mixed = "[" + entry(PARIS, "3") + ",1]";
    PeopleDirectoryEditorGroups manager = peopleDirectoryService.getEditorGroups(mixed, null, MANAGER);
    // Flagged, with its readable groups still shown
    assertTrue(manager.unresolvableGroups());
    assertTrue(manager.groupFilterInvalid());
    assertEquals(List.of(new PeopleDirectoryGroup(PARIS, "Paris office")), manager.groups());
    // The next save keeps the readable part instead of wrecking the whole filter
    JSONArray rewritten = new JSONArray(peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]", mixed, MANAGER));
    assertEquals(1L, rewritten.length());
    assertEquals(PARIS, rewritten.getJSONObject(0).getString("groupId"));
    assertEquals(List.of(PARIS), peopleDirectoryService.getGroupFilter(rewritten.toString(), null));

    // An empty filter is not flagged
    assertFalse(peopleDirectoryService.getEditorGroups(null, null, MANAGER).unresolvableGroups());
    assertFalse(peopleDirectoryService.getEditorGroups("[]", null, MANAGER).unresolvableGroups());
    // Neither is a value readable in its entirety
    assertFalse(peopleDirectoryService.getEditorGroups(stored(PARIS, "3"), null, MANAGER).unresolvableGroups());
    assertFalse(peopleDirectoryService.getEditorGroups(stored(PARIS, "3"), null, MANAGER).groupFilterInvalid());
    // Nothing missing either when the saved filter holds no group or applies no filter at all
    assertFalse(peopleDirectoryService.getEditorGroups(null, null, EDITOR).missingGroups());
    assertFalse(peopleDirectoryService.getEditorGroups("[]", null, EDITOR).missingGroups());

    // A deleted group cannot be resolved, but the value is not invalid
    assertTrue(peopleDirectoryService.getEditorGroups(stored(GONE, null), null, MANAGER).unresolvableGroups());
    assertFalse(peopleDirectoryService.getEditorGroups(stored(GONE, null), null, MANAGER).groupFilterInvalid());
  }

  @Test
  public void selectableGroupsOfAManagerAreTheManagedGroupsMatchingTheQuery() throws Exception {
    // The edit right on the page and a managed group are both needed; the refusal test covers each
    // alone.
    when(userAcl.hasEditPermission(page, identities.get(MANAGER))).thenReturn(true);

    // The query is blank, nothing to filter
    assertEquals(List.of(new PeopleDirectoryGroup(PARIS, "Paris office"),
                         new PeopleDirectoryGroup(HR, "Human resources")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY,
                                                            SITE_KEY,
                                                            WINDOW_ID,
                                                            " ",
                                                            null,
                                                            MANAGER));
    // The query is on the label, in any case
    assertEquals(List.of(new PeopleDirectoryGroup(HR, "Human resources")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY,
                                                            SITE_KEY,
                                                            WINDOW_ID,
                                                            "human",
                                                            null,
                                                            MANAGER));
    // For mary, selectable groups come from her managed group ids one by one. The group store is
    // never searched or listed.
    verify(groupHandler, never()).findGroupsByKeyword(anyString()); // Lookups are by id, never by keyword
    verify(groupHandler, never()).getAllGroups(); // Nor by scanning the whole store
    // The current selection is left out of the suggestions
    assertEquals(List.of(new PeopleDirectoryGroup(HR, "Human resources")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "", List.of(PARIS), MANAGER));
  }

  @Test
  public void selectableGroupsOfAnAdministratorLeaveOutTheHeldGroupsBeforeTheBound() throws Exception {
    when(userAcl.hasEditPermission(page, identities.get(ADMIN))).thenReturn(true);
    // 21 groups. Holding g0 and then taking 20 gives g1 to g20. Applying the bound before leaving
    // out g0 would return only 19.
    List<String> groupIds = IntStream.range(0, 21).mapToObj(i -> "/organization/g" + i).toList();
    List<Group> groups = new ArrayList<>();
    for (String groupId : groupIds) {
      group(groupId, groupId.substring(groupId.lastIndexOf('/') + 1), groupId);
      groups.add(groupHandler.findGroupById(groupId));
    }
    // The store returns every group
    when(groupHandler.getAllGroups()).thenReturn(groups);

    // The held group is left out before the bound of 20, so a full page comes back
    List<PeopleDirectoryGroup> selectable = peopleDirectoryService.getSelectableGroups(PAGE_KEY,
                                                                                       SITE_KEY,
                                                                                       WINDOW_ID,
                                                                                       "",
                                                                                       List.of(groupIds.getFirst()),
                                                                                       ADMIN);
    assertEquals(groupIds.subList(1, 21), selectable.stream().map(PeopleDirectoryGroup::groupId).toList());

    // Without held groups, the first 20 come back
    assertEquals(groupIds.subList(0, 20),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "", null, ADMIN)
                                       .stream()
                                       .map(PeopleDirectoryGroup::groupId)
                                       .toList());
  }

  @Test
  public void selectableGroupsOfAnAdministratorAreEveryGroupMatchingItsLabelOrId() throws Exception {
    when(userAcl.hasEditPermission(page, identities.get(ADMIN))).thenReturn(true);
    List<Group> allGroups = new ArrayList<>();
    // These calls fetch the mocks set up in setUp. Only findGroupsByKeyword is verified
    // afterwards, so these lookups do not matter.
    for (String groupId : List.of(ADMIN_GROUP, PARIS, LYON, HR)) {
      allGroups.add(groupHandler.findGroupById(groupId));
    }
    when(groupHandler.getAllGroups()).thenReturn(allGroups);

    // The label is matched whatever its case and surrounding spaces
    assertEquals(List.of(new PeopleDirectoryGroup(PARIS, "Paris office"), new PeopleDirectoryGroup(LYON, "Lyon office")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, " OFFICE ", null, ADMIN));
    // The label of a group which is not a space group is matched too
    assertEquals(List.of(new PeopleDirectoryGroup(ADMIN_GROUP, "Board")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "board", null, ADMIN));
    // Its id also
    assertEquals(List.of(new PeopleDirectoryGroup(HR, "Human resources")),
                 peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "/organization", null, ADMIN));
    verify(groupHandler, never()).findGroupsByKeyword(anyString());
  }

  @Test
  public void selectableGroupsAreRefusedWithoutTheEditRightOrTheGroupRight() {
    // Edit right without group right
    when(userAcl.hasEditPermission(page, identities.get(EDITOR))).thenReturn(true);
    // john has the edit right but the catch-all stub gives him no tokens, so he manages no group.
    assertThrows(IllegalAccessException.class,
                 () -> peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "", null, EDITOR));

    // Group right without edit right
    when(userAcl.hasEditPermission(page, identities.get(MANAGER))).thenReturn(false);
    assertThrows(IllegalAccessException.class,
                 () -> peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "", null, MANAGER));
  }

  @Test
  public void searchFiltersTheDirectoryByTheLiveStoredGroups() throws Exception {
    when(userAcl.hasAccessPermission(page, identities.get(EDITOR))).thenReturn(true);
    // Any profile search on "organization" returns the users mock, so search completes and the
    // filter can be captured.
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // A stored group was deleted, the directory must keep listing the other one
    peopleDirectoryService.search(PAGE_KEY,
                                  SITE_KEY,
                                  WINDOW_ID,
                                  "{}",
                                  "[" + entry(HR, null) + "," + entry(GONE, null) + "]",
                                  null,
                                  null,
                                  "",
                                  Map.of(),
                                  false,
                                  EDITOR,
                                  0,
                                  12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    assertEquals(List.of(HR), filter.getValue().getDirectoryFilter().getGroups());
    assertTrue(filter.getValue().getDirectoryFilter().getAttributes().isEmpty());
    // Restricting to hr makes the filter non-empty even without attributes.
    assertFalse(filter.getValue().isEmpty());
  }

  @Test
  public void searchOfADirectoryWhoseGroupsAllVanishedListsNobody() throws Exception {
    when(userAcl.hasAccessPermission(page, identities.get(EDITOR))).thenReturn(true);
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // Every group of the filter was deleted
    peopleDirectoryService.search(PAGE_KEY,
                                  SITE_KEY,
                                  WINDOW_ID,
                                  "{}",
                                  stored(GONE, null),
                                  null,
                                  null,
                                  "",
                                  Map.of(),
                                  false,
                                  EDITOR,
                                  0,
                                  12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    // An empty group list, not an absent one
    assertEquals(List.of(), filter.getValue().getDirectoryFilter().getGroups());
  }

  @Test
  public void groupsToSetMarkerListsNobodyWhateverTheStoredGroups() {
    // Marker set, whatever the stored groups
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter(null, "true"));
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter("[]", " true "));
    assertEquals(List.of(), peopleDirectoryService.getGroupFilter(stored(HR, null), "true"));

    // Marker not set, the stored groups apply
    assertNull(peopleDirectoryService.getGroupFilter(null, null));
    assertNull(peopleDirectoryService.getGroupFilter("[]", "false"));
    assertNull(peopleDirectoryService.getGroupFilter(null, "yes"));
    assertEquals(List.of(HR), peopleDirectoryService.getGroupFilter(stored(HR, null), null));

    assertTrue(peopleDirectoryService.isGroupsToSet("true"));
    assertFalse(peopleDirectoryService.isGroupsToSet(null));
    assertFalse(peopleDirectoryService.isGroupsToSet("false"));
  }

  @Test
  public void searchOfADirectoryMadeFromATemplateListsNobodyUntilItsGroupsAreSet() throws Exception {
    when(userAcl.hasAccessPermission(page, identities.get(EDITOR))).thenReturn(true);
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"), any(), eq(true))).thenReturn(users);

    // Instantiated from a template, not configured yet
    peopleDirectoryService.search(PAGE_KEY, SITE_KEY, WINDOW_ID, "{}", null, "true", null, "", Map.of(), false, EDITOR, 0, 12);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"), filter.capture(), eq(true));
    // Not everybody: no group is chosen yet
    assertEquals(List.of(), filter.getValue().getDirectoryFilter().getGroups());
  }

  @Test
  public void editorGroupsShowTheGroupsToSetMarkerAsAFilterWithNoChipToWhoMaySetGroups() {
    // Whoever may set the groups is told the marker reaches no group, manager and administrator alike
    for (String username : List.of(MANAGER, ADMIN)) {
      PeopleDirectoryEditorGroups editorGroups = peopleDirectoryService.getEditorGroups(null, "true", username);

      // The marker reaches no group and so is flagged to whoever may set groups. Its value itself
      // is well-formed.
      assertTrue(username, editorGroups.unresolvableGroups());
      assertTrue(username, editorGroups.missingGroups());
      // The marker is not an invalid value
      assertFalse(username, editorGroups.groupFilterInvalid());

      // No group is shown
      assertEquals(username, List.of(), editorGroups.groups());
      // Without the marker, nothing to flag
      assertFalse(username, peopleDirectoryService.getEditorGroups(null, null, username).unresolvableGroups());
    }

    // An editor who may not set the groups is not flagged
    assertFalse(peopleDirectoryService.getEditorGroups(null, "true", EDITOR).unresolvableGroups());
    // But is told the directory reaches no group
    assertTrue(peopleDirectoryService.getEditorGroups(null, "true", EDITOR).missingGroups());
    // Without the marker, nothing is missing
    assertFalse(peopleDirectoryService.getEditorGroups(null, null, EDITOR).missingGroups());
  }

  @Test
  public void onlyASaveOfTheGroupFilterByWhoMaySetGroupsClearsTheGroupsToSetMarker() {
    // A save of the groups by whoever may set them clears the marker of the template
    assertTrue(peopleDirectoryService.clearsGroupsToSet("[\"" + PARIS + "\"]", MANAGER));
    assertTrue(peopleDirectoryService.clearsGroupsToSet("[]", ADMIN));

    // No group filter posted, the marker stays
    assertFalse(peopleDirectoryService.clearsGroupsToSet(null, ADMIN));
    // An editor who may not set the groups does not clear it either
    assertFalse(peopleDirectoryService.clearsGroupsToSet("[]", EDITOR));
    assertFalse(peopleDirectoryService.clearsGroupsToSet("[\"" + PARIS + "\"]", EDITOR));
  }

  @Test
  public void anyKnownUserButAnExternalOneMaySetTheFilterOptions() {
    externalUser();

    assertTrue(peopleDirectoryService.canSetFilterOptions(EDITOR));
    assertTrue(peopleDirectoryService.canSetFilterOptions(MANAGER));
    assertTrue(peopleDirectoryService.canSetFilterOptions(ADMIN));

    // An external user may not
    assertFalse(peopleDirectoryService.canSetFilterOptions(EXTERNAL));
    // Nor may an anonymous one
    assertFalse(peopleDirectoryService.canSetFilterOptions(null));
    // Nor an unknown user
    assertFalse(peopleDirectoryService.canSetFilterOptions("unknown"));
  }

  @Test
  public void anExternalManagerOrAdministratorMayNotSetTheGroupFilter() throws Exception {
    // The external user differs from the others only by membership of /platform/externals.
    org.welvelix.services.security.Identity external = externalUser();
    // Edit right on the page and a manager membership of a selectable group
    when(userAcl.hasEditPermission(page, external)).thenReturn(true);
    // Lenient because the checks below may refuse the external user before the tokens are read.
    lenient().when(userPermissionService.getPermissionTokens(EXTERNAL)).thenReturn(List.of(MANAGER_TYPE + ":" + PARIS));
    String stored = stored(ADMIN_GROUP, null);
    // An external user may not set the group filter, the stored value is kept
    assertFalse(peopleDirectoryService.canSetGroupFilter(EXTERNAL));
    // The external user cannot set the group filter, so the stored value is returned unchanged, as
    // for john.
    assertEquals(stored, peopleDirectoryService.normalizeGroupFilter("[]", stored, EXTERNAL));
    assertEquals(stored, peopleDirectoryService.normalizeGroupFilter("[\"" + PARIS + "\"]", stored, EXTERNAL));
    // Nor clear the marker of a template
    assertFalse(peopleDirectoryService.clearsGroupsToSet("[]", EXTERNAL));
    // No group to select on screen
    assertThrows(IllegalAccessException.class,
                 () -> peopleDirectoryService.getSelectableGroups(PAGE_KEY, SITE_KEY, WINDOW_ID, "", null, EXTERNAL));
    PeopleDirectoryEditorGroups editorGroups = peopleDirectoryService.getEditorGroups(stored(PARIS, "3"), null, EXTERNAL);
    assertTrue(editorGroups.groups().isEmpty());
    assertEquals(0L, editorGroups.otherGroupsCount());

    // An external administrator is refused like an external manager
    lenient().when(userAcl.isAdministrator(external)).thenReturn(true);
    assertFalse(peopleDirectoryService.canSetGroupFilter(EXTERNAL));
  }

  @Test
  public void anExternalPageEditorGetsNoAttributeValues() {
    org.welvelix.services.security.Identity external = externalUser();
    // Edit right, the condition a page editor holds
    when(userAcl.hasEditPermission(page, external)).thenReturn(true);
    // The external user may edit the settings
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, EXTERNAL));
    // But gets no attribute values
    assertThrows(IllegalAccessException.class,
                 () -> peopleDirectoryService.getAttributeValues(PAGE_KEY, SITE_KEY, WINDOW_ID, "city", "", EXTERNAL, Locale.ENGLISH));
    // Refused before any profile setting or attribute value is read.
    verify(profilePropertyService, never()).getPropertySettings();
    verify(profileSearchConnector, never())
                                           .getAttributeValues(any(),
                                                               anyBoolean(),
                                                               any(),
                                                               anyInt());
  }

  private org.welvelix.services.security.Identity externalUser() {
    org.welvelix.services.security.Identity identity = mock(org.welvelix.services.security.Identity.class);
    identities.put(EXTERNAL, identity);
    lenient().when(identity.getGroups()).thenReturn(Set.of("/platform/externals"));
    lenient().when(userAcl.getUserIdentity(EXTERNAL)).thenReturn(identity);
    lenient().when(userAcl.isAdministrator(identity)).thenReturn(false);
    return identity;
  }

  private void group(String groupId, String name, String label) throws Exception {
    Group group = mock(Group.class);
    lenient().when(group.getId()).thenReturn(groupId);
    lenient().when(group.getGroupName()).thenReturn(name);
    lenient().when(group.getLabel()).thenReturn(label);
    lenient().when(groupHandler.findGroupById(groupId)).thenReturn(group);
  }

  private void space(String groupId, String id, String displayName) {
    Space space = new Space();
    space.setId(id);
    space.setDisplayName(displayName);
    space.setGroupId(groupId);
    lenient().when(spaceService.getSpaceByGroupId(groupId)).thenReturn(space);
  }

  /**
   * A stored value with a single entry.
   */
  private static String stored(String groupId, String spaceId) {
    return "[" + entry(groupId, spaceId) + "]";
  }

  /**
   * Builds a stored entry such as {"groupId":"/organization/hr","spaceId":null}. org.json put with
   * a Java null removes the key, so JSONObject.NULL is used to keep spaceId present as JSON null.
   */
  private static String entry(String groupId, String spaceId) {
    return new JSONObject().put("groupId", groupId)
                           .put("spaceId", spaceId == null ? JSONObject.NULL : spaceId)
                           .toString();
  }

  /**
   * Builds a page with one container holding an application with this id. The children are put in
   * ArrayLists rather than the immutable List.of results.
   */
  private Page pageHolding(String windowId) {
    Application application = new Application(windowId);
    Container container = new Container();
    container.setChildren(new ArrayList<>(List.of(application)));
    Page holdingPage = new Page();
    holdingPage.setChildren(new ArrayList<>(List.of(container)));
    return holdingPage;
  }

}
