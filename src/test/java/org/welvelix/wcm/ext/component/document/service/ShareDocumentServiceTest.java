/*
 * Tests that sharing an activity to a space republishes only the documents the sharer can still
 * read. ShareDocumentService is wrapped in a spy so that its permission check and publish step can
 * be stubbed. The system session, static utility classes and social managers are mocks that setUp
 * wires before each test, and tearDown closes the static mocks afterwards. The test calls
 * shareDocumentActivityToSpace with a shared activity that points at an original activity holding
 * two documents. It then checks which node was published and that the copy's id was written back
 * to the shared activity.
 */
package org.welvelix.wcm.ext.component.document.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;

import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.wcm.utils.WCMCoreUtils;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.wcm.ext.component.activity.listener.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The Silent runner keeps stubs the test never reaches, such as the unreadable node's copy lookup,
 * from failing the run.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ShareDocumentServiceTest {

    /**
     * Remote id of identity "1", which is the poster of the shared activity; canRead and
     * canRedactOnSpace are stubbed only for this user.
     */
    private static final String SHARER       = "mary";

    private static final String WORKSPACE    = "collaboration";

    /**
     * The system session resolves this id to readableNode and UNREADABLE_ID to unreadableNode.
     */
    private static final String READABLE_ID  = "readable";

    private static final String UNREADABLE_ID = "unreadable";

    @Mock
    private RepositoryService   repositoryService;

    @Mock
    private LinkManager         linkManager;

    @Mock
    private IdentityManager     identityManager;

    @Mock
    private ActivityManager     activityManager;

    @Mock
    private SpaceService        spaceService;

    @Mock
    private SessionProviderService sessionProviderService;

    /**
     * Static mocks stay active on the thread until closed, so each one is closed in tearDown
     * before the next test registers it again.
     */
    private MockedStatic<WCMCoreUtils> wcmCoreUtils;

    private MockedStatic<Utils>        activityUtils;

    private MockedStatic<org.welvelix.services.wcm.utils.Utils> wcmUtils;

    private ShareDocumentService shareDocumentService;

    private Node                 readableNode;

    private Node                 unreadableNode;

    @Before
    public void setUp() throws Exception {
        // A spy is needed so canRead and publishDocumentToSpace can be stubbed; doReturn stubs
        // them without invoking the real methods.
        shareDocumentService = spy(new ShareDocumentService(repositoryService,
                                                            linkManager,
                                                            identityManager,
                                                            activityManager,
                                                            spaceService,
                                                            sessionProviderService));

        // READABLE content: the sharer can still read it
        doReturn(true).when(shareDocumentService).canRead(SHARER, WORKSPACE, READABLE_ID);
        // UNREADABLE content: the sharer can no longer read it
        doReturn(false).when(shareDocumentService).canRead(SHARER, WORKSPACE, UNREADABLE_ID);

        // both content still exist
        readableNode = mock(Node.class, RETURNS_DEEP_STUBS);
        // Deep stubs let chained calls such as getSession().getNodeByUUID("copy") return mocks
        // instead of null.
        unreadableNode = mock(Node.class, RETURNS_DEEP_STUBS);
        Node copy = mock(Node.class, RETURNS_DEEP_STUBS);
        when(readableNode.getSession().getNodeByUUID("copy")).thenReturn(copy);
        when(unreadableNode.getSession().getNodeByUUID("copy")).thenReturn(copy);
        // The copy's repository is also a deep stub, so calls chained from it return mocks rather
        // than null.
        when(copy.getSession().getRepository()).thenReturn(mock(ManageableRepository.class, RETURNS_DEEP_STUBS));

        // Every publish returns the UUID "copy", which later shows up under Shared_id.
        doReturn("copy").when(shareDocumentService).publishDocumentToSpace(anyString(), any(), anyString(), any(), anyBoolean());

        ExtendedSession systemSession = mock(ExtendedSession.class);
        when(systemSession.getNodeByIdentifier(READABLE_ID)).thenReturn(readableNode);
        when(systemSession.getNodeByIdentifier(UNREADABLE_ID)).thenReturn(unreadableNode);
        SessionProvider systemProvider = mock(SessionProvider.class);
        // Any workspace and repository pair yields the same system session.
        when(systemProvider.getSession(any(), any())).thenReturn(systemSession);

        wcmCoreUtils = mockStatic(WCMCoreUtils.class);
        wcmCoreUtils.when(WCMCoreUtils::getSystemSessionProvider).thenReturn(systemProvider);

        // Unstubbed static mocks return default values, so the real utility code never runs.
        activityUtils = mockStatic(Utils.class);
        wcmUtils = mockStatic(org.welvelix.services.wcm.utils.Utils.class);

        // space management
        Space space = new Space();
        // This group id is the first argument expected by publishDocumentToSpace; the space is
        // found through the stream's pretty id "team".
        space.setGroupId("/spaces/team");
        when(spaceService.getSpaceByPrettyName("team")).thenReturn(space);
        // Grants the sharer redaction rights on the target space.
        when(spaceService.canRedactOnSpace(space, SHARER)).thenReturn(true);
        Identity sharer = new Identity("1");
        sharer.setRemoteId(SHARER);
        when(identityManager.getIdentity("1")).thenReturn(sharer);
    }

    @After
    public void tearDown() {
        // Static mocks are closed in the reverse order of their creation.
        wcmUtils.close();
        activityUtils.close();
        wcmCoreUtils.close();
    }

    @Test
    public void onlyTheDocumentsTheSharerCanReadAreSharedToTheSpace() throws Exception {
        ExoSocialActivity originalActivity = mock(ExoSocialActivity.class);
        // Values are joined by "|@|" and pair up by position: entry 0 is (collaboration,
        // unreadable) and entry 1 is (collaboration, readable).
        when(originalActivity.getTemplateParams()).thenReturn(Map.of("WORKSPACE", WORKSPACE + "|@|" + WORKSPACE, "id",
                UNREADABLE_ID + "|@|" + READABLE_ID));
        when(activityManager.getActivity("original")).thenReturn(originalActivity);

        ExoSocialActivity sharedActivity = mock(ExoSocialActivity.class);
        ActivityStream stream = mock(ActivityStream.class);
        when(stream.getPrettyId()).thenReturn("team");
        when(sharedActivity.getActivityStream()).thenReturn(stream);
        when(sharedActivity.getPosterId()).thenReturn("1");
        // Wrapped in a HashMap so the template parameters are mutable, unlike a bare Map.of.
        when(sharedActivity.getTemplateParams()).thenReturn(new HashMap<>(Map.of("originalActivityId", "original")));

        shareDocumentService.shareDocumentActivityToSpace(sharedActivity);

        // The readable node is published to the group "/spaces/team".
        verify(shareDocumentService).publishDocumentToSpace(eq("/spaces/team"), eq(readableNode), anyString(), any(),
                anyBoolean());
        // The unreadable node is skipped entirely, not merely published elsewhere.
        verify(shareDocumentService, never()).publishDocumentToSpace(anyString(), eq(unreadableNode), anyString(), any(),
                anyBoolean());

        // forClass takes the raw Map class, so the captor's generic type is unchecked.
        ArgumentCaptor<Map<String, String>> templateParams = ArgumentCaptor.forClass(Map.class);
        verify(sharedActivity).setTemplateParams(templateParams.capture());
        // The UUID returned by the stubbed publish is recorded in the shared activity's
        // parameters.
        assertEquals("copy", templateParams.getValue().get("Shared_id"));
        // The shared activity is persisted after its template parameters are set.
        verify(activityManager).updateActivity(sharedActivity);
    }

}
