/*
 * Checks that ActivityListener, on a saved activity in a space stream, hands to
 * publishDocumentToSpace only documents the activity's poster can read. setUp mocks the space,
 * repository, system session, membership and identity services so that the stream owner "team"
 * resolves to the group /spaces/team and two UUIDs resolve to two distinct nodes. The current
 * conversation user is john, while the poster is mary. Each test builds an activity whose "id"
 * template parameter lists document UUIDs, calls saveActivity, then verifies which nodes were
 * published. tearDown clears the conversation state after each test.
 */
package org.welvelix.wcm.ext.component.activity.listener;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.config.RepositoryEntry;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.activity.ActivityLifeCycleEvent;
import org.welvelix.social.core.activity.model.ExoSocialActivityImpl;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.wcm.ext.component.document.service.IShareDocumentService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * One user posting an activity in a space must not be able to expose, through
 * this activity, a document that he has not necessary right on.
 */
@RunWith(MockitoJUnitRunner.class)
public class ActivityListenerTest {

  /**
   * Remote id of the poster identity; the only user name for which canRead is stubbed.
   */
  private static final String POSTER                     = "mary";

  /**
   * User of the current conversation, distinct from the poster, so a rights check against this
   * user would not hit the canRead stubs.
   */
  private static final String PUBLISHER                  = "john";

  private static final String POSTER_IDENTITY            = "2";                    // ExoSocialActivityImpl.posterId

  private static final String SPACE_GROUP                = "/spaces/team";

  /**
   * Default workspace name returned by the mocked repository configuration; it is also the
   * workspace passed to the stubbed canRead calls.
   */
  private static final String WORKSPACE                  = "collaboration";

  /**
   * Node UUIDs; the activity lists them and the system session resolves them to readableNode and
   * unreadableNode.
   */
  private static final String READABLE_ID                = "readable";

  private static final String UNREADABLE_ID              = "unreadable";

  @Mock
  private SpaceService        spaceService;

  @Mock
  private SessionProviderService sessionProviderService;

  @Mock
  private RepositoryService   repositoryService;

  @Mock
  private IShareDocumentService shareDocumentService;

  @Mock
  private OrganizationService organizationService;

  @Mock
  private IdentityManager     identityManager;

  private ActivityListener    activityListener;

  private ExtendedNode        readableNode;

  private ExtendedNode        unreadableNode;

  @Before
  public void setUp() throws Exception {
    // Sets the thread's current user to the publisher, who holds a "member" membership in the
    // space group.
    ConversationState.setCurrent(new ConversationState(new Identity(PUBLISHER)));
    org.welvelix.social.core.identity.model.Identity poster =
                                                               new org.welvelix.social.core.identity.model.Identity(POSTER_IDENTITY);
    poster.setRemoteId(POSTER);
    // Lenient because the unknown-poster test never looks up this identity, and the strict runner
    // would otherwise report the stub as unnecessary.
    lenient().when(identityManager.getIdentity(POSTER_IDENTITY)).thenReturn(poster);

    Space space = new Space();
    space.setGroupId(SPACE_GROUP);
    // The pretty name matches the stream owner set on each activity.
    when(spaceService.getSpaceByPrettyName("team")).thenReturn(space);

    ManageableRepository repository = mock(ManageableRepository.class);
    RepositoryEntry configuration = mock(RepositoryEntry.class);
    when(configuration.getDefaultWorkspaceName()).thenReturn(WORKSPACE);
    when(repository.getConfiguration()).thenReturn(configuration);
    when(repositoryService.getCurrentRepository()).thenReturn(repository);

    SessionProvider systemProvider = mock(SessionProvider.class);
    Session systemSession = mock(Session.class);
    when(systemProvider.getSession(WORKSPACE, repository)).thenReturn(systemSession);
    // Stubbed only for a null argument; any other argument returns null from the mock.
    when(sessionProviderService.getSystemSessionProvider(null)).thenReturn(systemProvider);

    // Both nodes come from the same factory and differ only by object identity, which is what eq()
    // in the verifications compares.
    readableNode = nodeWithoutSpaceRight();
    unreadableNode = nodeWithoutSpaceRight();
    // Lenient because the unknown-poster test may never resolve these UUIDs.
    lenient().when(systemSession.getNodeByUUID(READABLE_ID)).thenReturn(readableNode);
    lenient().when(systemSession.getNodeByUUID(UNREADABLE_ID)).thenReturn(unreadableNode);

    Membership membership = mock(Membership.class);
    when(membership.getGroupId()).thenReturn(SPACE_GROUP);
    when(membership.getMembershipType()).thenReturn("member");
    MembershipHandler membershipHandler = mock(MembershipHandler.class);
    // Only the publisher's memberships in the space group are stubbed.
    when(membershipHandler.findMembershipsByUserAndGroup(PUBLISHER, SPACE_GROUP)).thenReturn(List.of(membership));
    when(organizationService.getMembershipHandler()).thenReturn(membershipHandler);

    activityListener = new ActivityListener(spaceService,
                                            sessionProviderService,
                                            repositoryService,
                                            shareDocumentService,
                                            organizationService,
                                            identityManager);
  }

  @After
  public void tearDown() {
    // Clears the thread-local state so john does not stay the current user for later tests.
    ConversationState.setCurrent(null);
  }

  @Test
  public void aDocumentThePosterCannotReadIsNotGivenToTheSpace() {
    when(shareDocumentService.canRead(POSTER, WORKSPACE, READABLE_ID)).thenReturn(true);
    when(shareDocumentService.canRead(POSTER, WORKSPACE, UNREADABLE_ID)).thenReturn(false);
    ExoSocialActivityImpl activity = new ExoSocialActivityImpl();
    activity.setId("1");
    activity.setPosterId(POSTER_IDENTITY);
    activity.setStreamOwner("team");
    // Two UUIDs joined by "|@|", giving "unreadable|@|readable"; the unreadable one comes first.
    activity.setTemplateParams(Map.of("id", UNREADABLE_ID + "|@|" + READABLE_ID));

    // Calls the listener method directly with a SAVE_ACTIVITY event, so no event dispatch is
    // involved.
    activityListener.saveActivity(new ActivityLifeCycleEvent(ActivityLifeCycleEvent.Type.SAVE_ACTIVITY, activity));

    // The readable document is shared in the space.
    verify(shareDocumentService).publishDocumentToSpace(eq(SPACE_GROUP),
                                                        eq(readableNode),
                                                        anyString(),
                                                        anyString(),
                                                        anyBoolean());
    // The document the poster cannot read is not exposed to the space.
    verify(shareDocumentService, never()).publishDocumentToSpace(any(),
                                                                 eq(unreadableNode),
                                                                 any(),
                                                                 any(),
                                                                 any());
  }

  @Test
  public void anActivityOfAnUnknownPosterGivesNoDocument() {
    // Grants read on every document, so a publication could only be prevented by the unknown
    // poster; lenient because canRead may never be called.
    lenient().when(shareDocumentService.canRead(any(), any(), any())).thenReturn(true);
    ExoSocialActivityImpl activity = new ExoSocialActivityImpl();
    activity.setId("1");
    // No identityManager stub matches "unknown", so the mock returns null for this poster.
    activity.setPosterId("unknown");
    activity.setStreamOwner("team");
    activity.setTemplateParams(Map.of("id", READABLE_ID));

    activityListener.saveActivity(new ActivityLifeCycleEvent(ActivityLifeCycleEvent.Type.SAVE_ACTIVITY, activity));

    // any() on every argument makes this check fail on a publication of any node to any group.
    verify(shareDocumentService, never()).publishDocumentToSpace(any(),
                                                                 any(),
                                                                 any(),
                                                                 any(),
                                                                 any());
  }

  /**
   * Returns a node whose ACL has no permission entries, so neither node already grants a right to
   * the space group.
   */
  private static ExtendedNode nodeWithoutSpaceRight() throws Exception {
    ExtendedNode node = mock(ExtendedNode.class);
    AccessControlList acl = mock(AccessControlList.class);
    when(acl.getPermissionEntries()).thenReturn(Collections.emptyList());
    when(node.getACL()).thenReturn(acl);
    return node;
  }
}
