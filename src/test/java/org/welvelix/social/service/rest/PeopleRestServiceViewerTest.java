/*
 * Checks that the people suggestion endpoint of PeopleRestService takes the connections, spaces
 * and filter viewer from the logged-in session and not from the current user named by the request.
 * setUp builds the service and puts mocked managers into its private fields by reflection. It
 * opens static mocks of Util and RestUtils that return defaults for container lookups and run the
 * real code for everything else, and it makes demo the current conversation and the current REST
 * identity. Each test calls suggestUsernames with "root" or a blank current user, then checks
 * through captors, answers or verify which identity reached the managers. tearDown clears the
 * conversation and closes both static mocks; the Silent runner lets shared stubs go unused.
 */
package org.welvelix.social.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Answers.RETURNS_DEFAULTS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.service.rest.api.models.IdentityNameList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Test that the {@link PeopleRestService} suggestions endpoints look up the
 * connections and world of the user currently logged in and never of the
 * "currentUser" parameter named by the request.<br>
 *
 * A blank "currentUser" leaves the {@link ProfileFilter} viewer null. An
 * anonymous or unauthenticated request fails with an unauthorized response
 * instead.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class PeopleRestServiceViewerTest {

  /**
   * Static methods of {@link Util} reaching for the portal container or the
   * identities of the server side, all unavailable in this test. They return
   * defaults instead of calling the real methods.
   */
  private static final Set<String> CONTAINER_LOOKUPS = Set.of("getViewerIdentity",
                                                              "getUserIdentity",
                                                              "getIdentityManager",
                                                              "getPortalContainer",
                                                              "isExternal");

  /**
   * Receives the outgoing, incoming and connection searches; the tests verify the first argument
   * passed to it to see whose relations were read.
   */
  @Mock
  private RelationshipManager relationshipManager;

  /**
   * Resolves spaces by pretty name and lists member spaces; the sharing tests verify that it is
   * asked for the spaces of "demo".
   */
  @Mock
  private SpaceService spaceService;

  /**
   * Result of the pending search, stubbed in setUp to load an empty page.
   */
  @Mock
  private ListAccess<Identity> outgoingRequests;

  /**
   * Backs the organization and space member searches, and hands out the identity storage used by
   * the mention searches.
   */
  @Mock
  private IdentityManager identityManager;

  /**
   * Result of the organization users searches; each test that uses it stubs its load to return no
   * identities.
   */
  @Mock
  private ListAccess<Identity> searchedUsers;

  @Mock
  private ActivityManager activityManager;

  /**
   * Returned by identityManager.getIdentityStorage(); its mention lookups always yield an empty
   * list.
   */
  @Mock
  private IdentityStorage identityStorage;

  /**
   * Opened in setUp and closed in tearDown, so the static mock lives for exactly one test.
   */
  private MockedStatic<Util> utilStatic;

  /**
   * Mocks RestUtils so that getCurrentIdentity yields demo; its other methods run for real.
   */
  private MockedStatic<RestUtils> restUtilsStatic;

  /**
   * Member spaces of the viewer for the document sharing searches, each page loaded empty.
   */
  @Mock
  private ListAccess<Space> memberSpaces;

  /**
   * Built fresh for each test, so fields set in one test never reach another.
   */
  private PeopleRestService peopleRestService;

  /** Real identities, so that the filters can carry them as viewer. */
  private Identity         demoIdentity = new Identity("organization", "demo");

  /**
   * Identity of the user named by the request; every test checks that the endpoint does not use it
   * in place of demo.
   */
  private Identity         rootIdentity = new Identity("organization", "root");

  @Before
  public void setUp() throws Exception {
    // The two identities get distinct ids, "1" for demo and "2" for root.
    demoIdentity.setId("1");
    rootIdentity.setId("2");

    // Created with its no-argument constructor, outside any container, so its collaborators are
    // set below by reflection.
    peopleRestService = new PeopleRestService();

    // The endpoints receive their collaborators as instance fields
    setField("relationshipManager", relationshipManager);
    // setField looks up fields declared on PeopleRestService itself, so a renamed field fails
    // setUp with NoSuchFieldException.
    setField("spaceService", spaceService);
    setField("identityManager", identityManager);
    setField("activityManager", activityManager);

    // The mention searches through the identity storage find nobody
    when(identityManager.getIdentityStorage()).thenReturn(identityStorage);
    // Any combination of arguments matches, so every mention search through the storage gets an
    // empty list, whatever search term or limits the endpoint passes.
    when(identityStorage.getIdentitiesForMentions(any(), any(), any(), anyLong(), anyLong(), anyBoolean()))
                                                                                                           .thenReturn(List.of());

    // Util methods named in CONTAINER_LOOKUPS answer with Mockito defaults (null objects, false
    // booleans); all others run their real code. Stubs added later with utilStatic.when override
    // this answer only for the exact arguments they name.
    utilStatic = mockStatic(Util.class, invocation -> CONTAINER_LOOKUPS.contains(invocation.getMethod()
                                                                                           .getName())
        ? RETURNS_DEFAULTS.answer(invocation)
        : invocation.callRealMethod());

    // The authenticated viewer built from the REST session is the one of the
    // demo user.
    restUtilsStatic = mockStatic(RestUtils.class, invocation -> "getCurrentIdentity".equals(invocation.getMethod()
                                                                                                      .getName())
        ? RETURNS_DEFAULTS.answer(invocation)
        : invocation.callRealMethod());
    // Because getCurrentIdentity answers with defaults rather than the real method, recording this
    // stub does not touch the session. Afterwards every call returns demoIdentity, whatever the
    // request says.
    restUtilsStatic.when(RestUtils::getCurrentIdentity).thenReturn(demoIdentity);
    // The viewer identities of the demo and root users
    utilStatic.when(() -> Util.getViewerIdentity("demo")).thenReturn(demoIdentity);
    // Viewer identities for other user names keep the default answer, which is null.
    utilStatic.when(() -> Util.getViewerIdentity("root")).thenReturn(rootIdentity);
    // The response built by the endpoints
    utilStatic.when(() -> Util.getResponse(any(), any(), any(), any()))
                                                                                                      .thenReturn(Response.ok()
                                                                                                                          .build());
    // Any outgoing search, whoever it is for, returns outgoingRequests; the pending test then
    // verifies which identity was passed.
    when(relationshipManager.getOutgoingByFilter(any(), any())).thenReturn(outgoingRequests);
    // Only a load from offset 0 with 20 entries is stubbed, and it returns no identities.
    when(outgoingRequests.load(0, 20)).thenReturn(new Identity[0]);

    // Makes demo the logged-in user; the refusal test replaces this state with anonymous and then
    // with none.
    ConversationState.setCurrent(new ConversationState(new org.welvelix.services.security.Identity("demo")));
  }

  @After
  public void tearDown() {
    // The current conversation is static state, so it is cleared here to keep the demo login out
    // of later tests.
    ConversationState.setCurrent(null);
    // The null checks cover a setUp that failed before opening the mock. A static mock left open
    // would make the next mockStatic of the same class fail.
    if (utilStatic != null) {
      utilStatic.close();
    }
    if (restUtilsStatic != null) {
      restUtilsStatic.close();
    }
  }

  /**
   * The outgoing requests are those of the authenticated user, not of the
   * user named by the request.
   */
  @Test
  public void testTheViewerIsTheAuthenticatedUserWhateverCurrentUserNames() throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getLocale()).thenReturn(Locale.ENGLISH);

    // Arguments in order: the URI info, the request, the search term "m", the current user "root",
    // the relation type "pending", no activity id, an unused slot, no space, and the "json"
    // format.
    Response response = peopleRestService.suggestUsernames(mock(UriInfo.class),
                                                           request,
                                                           "m",
                                                           "root",
                                                           "pending",
                                                           null,
                                                           null,
                                                           null,
                                                           "json");
    assertEquals(Status.OK.getStatusCode(), response.getStatus());
    // Even a successful response must carry a Cache-Control header containing no-store.
    assertNoStore(response);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    // The outgoing requests must be read for demoIdentity, and the captor keeps the filter for the
    // viewer check below.
    verify(relationshipManager).getOutgoingByFilter(eq(demoIdentity), filter.capture());
    assertEquals(demoIdentity, filter.getValue().getViewerIdentity());
  }

  /**
   * A blank current user searches the space members without viewer,
   * otherwise the viewer is the authenticated user.
   */
  @Test
  public void testABlankCurrentUserLeavesTheSpaceMemberSearchWithoutViewer() throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getLocale()).thenReturn(Locale.ENGLISH);
    when(spaceService.getSpaceByPrettyName("space1")).thenReturn(new Space());
    // Only the organization search with false as its last argument returns searchedUsers; a search
    // with any other arguments is not matched.
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"),
                                                      any(),
                                                      eq(false))).thenReturn(searchedUsers);
    when(searchedUsers.load(0, 20)).thenReturn(new Identity[0]);

    ArgumentCaptor<ProfileFilter> filter = ArgumentCaptor.forClass(ProfileFilter.class);
    // A blank current user with relation "member_of_space" and space "space1".
    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "", "member_of_space", null, null, "space1", "json");
    verify(identityManager).getIdentitiesByProfileFilter(eq("organization"),
                                                         filter.capture(),
                                                         eq(false));
    // The message passed to assertNull describes what a viewer on the filter would cause: the
    // viewer would be left out of the results.
    assertNull("a viewer on the filter is left out of the results", filter.getValue().getViewerIdentity());

    // With another user named by the request, the viewer on the filter is the
    // authenticated user
    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "root", "member_of_space", null, null, "space1", "json");
    // The count is cumulative over both calls, and getValue returns the filter captured last, the
    // one from the "root" call.
    verify(identityManager, times(2)).getIdentitiesByProfileFilter(eq("organization"),
                                                                   filter.capture(),
                                                                   eq(false));
    assertEquals(demoIdentity, filter.getValue().getViewerIdentity());
  }

  /** The document sharing search lists the spaces and connections of the authenticated user. */
  @Test
  public void testTheSharedDocumentSearchListsTheSpacesOfTheAuthenticatedUser() throws Exception {
    // Runs a "share_document" search naming "root" as current user and no space; the helper also
    // checks the no-store header.
    searchSharedDocumentRecipients("root");
    // It reaches the searchable spaces of the authenticated user: demo
    verify(spaceService).getMemberSpacesByFilter(eq("demo"), any());
    // The connections searched are those of the authenticated user
    verify(relationshipManager).getConnectionsByFilter(eq(demoIdentity), any());
  }

  /**
   * A blank current user still lists the spaces of the authenticated user.
   */
  @Test
  public void testTheSharedDocumentSearchWithoutCurrentUserListsTheSpacesOfTheAuthenticatedUser() throws Exception {
    // With "" as current user, the spaces are still those of "demo" rather than none.
    searchSharedDocumentRecipients("");
    verify(spaceService).getMemberSpacesByFilter(eq("demo"), any());
  }

  /**
   * The space members suggested for a document leave out the authenticated
   * user.
   */
  @Test
  public void testTheSpaceMembersSuggestedForADocumentLeaveOutTheAuthenticatedUser() throws Exception {
    Space space = new Space();
    // The endpoint finds this Space by pretty name, and the member search below is matched on that
    // same instance.
    when(spaceService.getSpaceByPrettyName("space1")).thenReturn(space);

    @SuppressWarnings("unchecked")
    ListAccess<Identity> spaceMembers = mock(ListAccess.class);
    // Matches only a space member search for this exact space with true as its last argument.
    when(identityManager.getSpaceIdentityByProfileFilter(eq(space),
                                                         any(),
                                                         any(),
                                                         eq(true))).thenReturn(spaceMembers);
    // A size of 2 together with a load of (0, 2) means all members are stubbed to come back in one
    // page; a load with other bounds is not stubbed.
    when(spaceMembers.getSize()).thenReturn(2);
    // Example: members demo and root go in, and only root is expected out, because demo is the
    // logged-in user.
    Identity[] members = { member("demo"), member("root") };
    when(spaceMembers.load(0, 2)).thenReturn(members);

    searchSharedDocumentRecipients("root", "space1");

    ArgumentCaptor<Object> suggestions = ArgumentCaptor.forClass(Object.class);
    // Util.getResponse is stubbed to return a plain OK response, so the suggestions the endpoint
    // built are read from its first argument.
    utilStatic.verify(() -> Util.getResponse(suggestions.capture(),
                                             any(),
                                             any(),
                                             any()));
    // The Option values are assumed to be user names, which member() sets to equal the remote id.
    List<String> suggestedUsers = ((IdentityNameList) suggestions.getValue()).getOptions().stream()
                                                                             .map(IdentityNameList.Option::getValue)
                                                                             .toList();
    // The authenticated user is not proposed
    assertEquals(List.of("root"), suggestedUsers);
  }

  /**
   * Only an authenticated user is entitled to search suggestions, whatever
   * the current user names.
   */
  @Test
  public void testAnAnonymousOrUnauthenticatedCallIsRefused() throws Exception {
    // The anonymous user
    ConversationState.setCurrent(new ConversationState(new org.welvelix.services.security.Identity(IdentityConstants.ANONIM)));
    // As anonymous, a search that names "root" must get 401 and still carry no-store.
    Response response = suggestPendingAsRoot();
    assertEquals(Status.UNAUTHORIZED.getStatusCode(), response.getStatus());
    assertNoStore(response);

    // No user logged in
    ConversationState.setCurrent(null);
    // With no conversation at all, the same call is refused in the same way.
    response = suggestPendingAsRoot();
    assertEquals(Status.UNAUTHORIZED.getStatusCode(), response.getStatus());
    assertNoStore(response);
  }

  /**
   * A blank current user leaves the viewer off the organization users search,
   * otherwise the viewer is the authenticated user. The connections are always
   * those of the authenticated user.
   */
  @Test
  public void testABlankCurrentUserLeavesTheViewerOffTheOtherUsersSearch() throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getLocale()).thenReturn(Locale.ENGLISH);
    // The connections search sets its identity as viewer on its filter
    when(relationshipManager.getConnectionsByFilter(any(), any())).thenAnswer(invocation -> {
      invocation.<ProfileFilter> getArgument(1).setViewerIdentity(invocation.getArgument(0));
      // The connections search returns no list.
      return null;
    });
    // The organization users search tells the viewer given to its filter
    Identity[] viewerAtSearch = { rootIdentity };
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"),
                                                      any(),
                                                      eq(false))).thenAnswer(invocation -> {
                                                        viewerAtSearch[0] = invocation.<ProfileFilter> getArgument(1)
                                                                                      .getViewerIdentity();
                                                        return searchedUsers;
                                                      });
    // Any page bounds load an empty page, so the result lists stay empty.
    when(searchedUsers.load(anyInt(), anyInt())).thenReturn(new Identity[0]);

    // Relation "user_to_invite" with a blank current user: the organization search must see no
    // viewer.
    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "", "user_to_invite", null, null, null, "json");
    assertNull(viewerAtSearch[0]);
    // The connections are still read for demo; times(1) here and times(2) below count calls over
    // the whole test.
    verify(relationshipManager, times(1)).getConnectionsByFilter(eq(demoIdentity), any());

    // With "root" named, the viewer seen by the organization search must be demo, not root.
    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "root", "user_to_invite", null, null, null, "json");
    assertEquals(demoIdentity, viewerAtSearch[0]);
    verify(relationshipManager, times(2)).getConnectionsByFilter(eq(demoIdentity), any());
  }

  /**
   * For a document sharing, the organization users search leaves the viewer
   * off for a blank current user and carries the authenticated user
   * otherwise.
   */
  @Test
  public void testABlankCurrentUserLeavesTheViewerOffTheOtherUsersSearchOfADocumentShare() throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getLocale()).thenReturn(Locale.ENGLISH);
    // isExternal already answers false through CONTAINER_LOOKUPS; this stub just makes that
    // explicit for any argument.
    utilStatic.when(() -> Util.isExternal(any())).thenReturn(false);
    // The member spaces come back empty for any user and any filter.
    when(spaceService.getMemberSpacesByFilter(any(), any())).thenReturn(memberSpaces);
    when(memberSpaces.load(anyInt(), anyInt())).thenReturn(new Space[0]);

    // The connections search sets its identity as viewer on its filter
    when(relationshipManager.getConnectionsByFilter(any(), any())).thenAnswer(invocation -> {
      invocation.<ProfileFilter> getArgument(1).setViewerIdentity(invocation.getArgument(0));
      return null;
    });
    // The organization users search tells the viewer given to its filter
    Identity[] viewerAtSearch = { rootIdentity };
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"),
                                                      any(),
                                                      eq(false))).thenAnswer(invocation -> {
                                                        viewerAtSearch[0] = invocation.<ProfileFilter> getArgument(1)
                                                                                      .getViewerIdentity();
                                                        return searchedUsers;
                                                      });
    when(searchedUsers.load(anyInt(), anyInt())).thenReturn(new Identity[0]);

    // The same check as the invite test, here for relation "share_document" with no space named.
    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "", "share_document", null, null, null, "json");
    assertNull(viewerAtSearch[0]);

    peopleRestService.suggestUsernames(mock(UriInfo.class), request, "m", "root", "share_document", null, null, null, "json");
    assertEquals(demoIdentity, viewerAtSearch[0]);
  }

  /** The incoming invitation requests and the established connections are those of the authenticated user. */
  @Test
  public void testTheIncomingAndConfirmedSuggestionsAreThoseOfTheAuthenticatedUser() throws Exception {
    @SuppressWarnings("unchecked")
    ListAccess<Identity> relations = mock(ListAccess.class);
    // One empty list serves both the incoming and the confirmed searches.
    when(relations.load(anyInt(), anyInt())).thenReturn(new Identity[0]);
    when(relationshipManager.getIncomingByFilter(any(), any())).thenReturn(relations);
    when(relationshipManager.getConnectionsByFilter(any(), any())).thenReturn(relations);

    // "incoming" must read the incoming requests of demo and answer 200.
    assertEquals(Status.OK.getStatusCode(), suggest("root", "incoming").getStatus());
    verify(relationshipManager).getIncomingByFilter(eq(demoIdentity), any());

    // "confirmed" must read the connections of demo; the earlier incoming call does not count
    // toward this verify.
    assertEquals(Status.OK.getStatusCode(), suggest("root", "confirmed").getStatus());
    verify(relationshipManager).getConnectionsByFilter(eq(demoIdentity), any());
  }

  /**
   * The {@code mention_activity_stream} suggestions search the connections
   * of the authenticated user.
   */
  @Test
  public void testTheMentionSuggestionsListTheConnectionsOfTheAuthenticatedUser() throws Exception {
    // A blank current user still searches the connections of demo.
    suggest("", "mention_activity_stream");
    verify(relationshipManager, times(1)).getConnectionsByFilter(eq(demoIdentity), any());

    suggest("root", "mention_activity_stream");
    verify(relationshipManager, times(2)).getConnectionsByFilter(eq(demoIdentity), any());
  }

  /** The {@code mention_comment} suggestions search the connections of the authenticated user. */
  @Test
  public void testTheCommentMentionSuggestionsListTheConnectionsOfTheAuthenticatedUser() throws Exception {
    ExoSocialActivity activity = mock(ExoSocialActivity.class);
    ActivityStream stream = mock(ActivityStream.class);
    // A USER stream with empty commented, mentioned and liker id arrays gives the comment mention
    // search no participants to add.
    when(stream.getType()).thenReturn(ActivityStream.Type.USER);
    when(activity.getActivityStream()).thenReturn(stream);
    when(activity.getCommentedIds()).thenReturn(new String[0]);
    when(activity.getMentionedIds()).thenReturn(new String[0]);
    when(activity.getLikeIdentityIds()).thenReturn(new String[0]);
    // The activity id "a1" passed by suggest below resolves to this mock.
    when(activityManager.getActivity("a1")).thenReturn(activity);

    // The same two-call count as the mention_activity_stream test, here going through activity
    // "a1".
    suggest("", "mention_comment", "a1");
    verify(relationshipManager, times(1)).getConnectionsByFilter(eq(demoIdentity), any());

    suggest("root", "mention_comment", "a1");
    verify(relationshipManager, times(2)).getConnectionsByFilter(eq(demoIdentity), any());
  }

  /**
   * Shorthand for a suggestion that names no activity.
   */
  private Response suggest(String currentUser, String typeOfRelation) throws Exception {
    return suggest(currentUser, typeOfRelation, null);
  }

  private Response suggest(String currentUser, String typeOfRelation, String activityId) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    // An English locale is given to every request built here; suggestPendingAsRoot is the only one
    // that leaves it unstubbed.
    when(request.getLocale()).thenReturn(Locale.ENGLISH);
    return peopleRestService.suggestUsernames(mock(UriInfo.class),
                                              request,
                                              "m",
                                              currentUser,
                                              typeOfRelation,
                                              activityId,
                                              null,
                                              null,
                                              "json");
  }

  /**
   * Builds an enabled mocked identity whose remote id, full name and "username" profile property
   * all equal the given name and whose id is that name plus "-id"; for "root" the id is "root-id".
   */
  private Identity member(String username) {
    Identity identity = mock(Identity.class);
    when(identity.isEnable()).thenReturn(true);
    when(identity.getRemoteId()).thenReturn(username);
    when(identity.getId()).thenReturn(username + "-id");
    Profile profile = mock(Profile.class);
    when(profile.getFullName()).thenReturn(username);
    when(profile.getProperty("username")).thenReturn(username);
    when(identity.getProfile()).thenReturn(profile);
    return identity;
  }

  /**
   * A sharing search that names no space.
   */
  private void searchSharedDocumentRecipients(String currentUser) throws Exception {
    searchSharedDocumentRecipients(currentUser, null);
  }

  private void searchSharedDocumentRecipients(String currentUser, String spacePrettyName) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getLocale()).thenReturn(Locale.ENGLISH);
    // The users of the organization back the sharing of a document
    utilStatic.when(() -> Util.isExternal(any())).thenReturn(false);
    when(identityManager.getIdentitiesByProfileFilter(eq("organization"),
                                                      any(),
                                                      eq(false))).thenReturn(searchedUsers);
    when(searchedUsers.load(anyInt(), anyInt())).thenReturn(new Identity[0]);
    // The searchable spaces of the viewer, empty ones here
    when(spaceService.getMemberSpacesByFilter(any(), any())).thenReturn(memberSpaces);
    when(memberSpaces.load(anyInt(), anyInt())).thenReturn(new Space[0]);

    // The eighth argument carries the space pretty name, which is null in the overload above.
    Response response = peopleRestService.suggestUsernames(mock(UriInfo.class),
                                                           request,
                                                           "m",
                                                           currentUser,
                                                           "share_document",
                                                           null,
                                                           null,
                                                           spacePrettyName,
                                                           "json");
    assertNoStore(response);
  }

  /**
   * Uses a bare request mock with no locale stubbed; it serves the refusal test, where only the
   * status and headers are checked.
   */
  private Response suggestPendingAsRoot() throws Exception {
    return peopleRestService.suggestUsernames(mock(UriInfo.class),
                                              mock(HttpServletRequest.class),
                                              "m",
                                              "root",
                                              "pending",
                                              null,
                                              null,
                                              null,
                                              "json");
  }

  private void assertNoStore(Response response) {
    // getFirst gives the first Cache-Control value. String.valueOf turns a missing header into
    // "null", so the assertion fails instead of throwing a NullPointerException.
    assertTrue(String.valueOf(response.getMetadata().getFirst("Cache-Control")).contains("no-store"));
  }

  private void setField(String name, Object value) throws Exception {
    // getDeclaredField sees only fields declared on PeopleRestService itself, and setAccessible is
    // needed because they are private.
    Field field = PeopleRestService.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(peopleRestService, value);
  }
}
