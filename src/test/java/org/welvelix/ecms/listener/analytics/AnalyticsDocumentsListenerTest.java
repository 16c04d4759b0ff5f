/*
 * Checks how the analytics document listener turns a broadcast document event into one stored
 * statistic. Each event name maps to its own operation, and the document owner is read through a
 * session the listener opens from a system session provider, not through the session that came
 * with the broadcast node. The two event tests share one setup. A deep-stubbed broadcast node
 * supplies the path, name and workspace, and an anonymous subclass swaps in a mocked identity
 * manager and session provider. Static mocks of the session provider service and the analytics
 * utilities capture the statistic, and each test also checks that the provider is closed
 * afterwards.
 */
package org.welvelix.ecms.listener.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.utils.AnalyticsUtils;

import javax.jcr.Node;
import javax.jcr.Session;

import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.impl.core.NodeImpl;
import org.welvelix.services.listener.Event;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

public class AnalyticsDocumentsListenerTest {

  @Test
  public void eachEventIsRecordedUnderItsOwnOperation() {
    // The old-app and new-app uploads must map to different operations, because the declaration
    // test counts only the new-app one.
    assertEquals("documentCreated", AnalyticsDocumentsListener.operationOf("exo.create.doc.newApp"));
    assertEquals("documentUploadedNewApp", AnalyticsDocumentsListener.operationOf("exo.upload.doc.newApp"));
    assertEquals("documentUploadedOldApp", AnalyticsDocumentsListener.operationOf("exo.upload.doc.oldApp"));
  }

  @Test
  public void theOwnerIsReadThroughASystemSessionNotTheBroadcastersOne() throws Exception {
    // The owner comes only from the ACL of the node fetched through the system session; nothing
    // else in this setup returns it.
    String path = "/Users/j___/jo___/joh___/john/Private/Documents/report.docx";

    // Deep stubs let the getSession().getWorkspace().getName() chain be stubbed in one call, and
    // that workspace name is what the system provider is asked for below.
    Node broadcastNode = mock(Node.class, RETURNS_DEEP_STUBS);
    when(broadcastNode.getPath()).thenReturn(path);
    when(broadcastNode.getName()).thenReturn("report.docx");
    when(broadcastNode.getSession().getWorkspace().getName()).thenReturn("collaboration");

    SessionProvider systemProvider = mock(SessionProvider.class);
    Session systemSession = mock(Session.class);
    NodeImpl systemNode = mock(NodeImpl.class);
    AccessControlList acl = mock(AccessControlList.class);

    // any() accepts whatever second argument the listener passes, such as the mocked repository
    // returned by the static stub in the try block.
    when(systemProvider.getSession(eq("collaboration"), any())).thenReturn(systemSession);
    when(systemSession.itemExists(path)).thenReturn(true);
    when(systemSession.getItem(path)).thenReturn(systemNode);
    // The fetched item is a NodeImpl because getACL belongs to that type, not to javax.jcr.Node.
    when(systemNode.getACL()).thenReturn(acl);
    when(acl.getOwner()).thenReturn("john");

    IdentityManager identityManager = mock(IdentityManager.class);
    // The lookup is stubbed for any pair of strings, so the identity manager never returns null in
    // this test.
    when(identityManager.getOrCreateIdentity(anyString(), anyString())).thenReturn(new Identity("3"));

    // createSystemProvider has no access modifier, so this test must sit in the listener's package
    // to override it.
    AnalyticsDocumentsListener listener = new AnalyticsDocumentsListener() {
      public IdentityManager getIdentityManager() {
        return identityManager;
      }

      @Override
      SessionProvider createSystemProvider() {
        return systemProvider;
      }
    };

    ArgumentCaptor<StatisticData> stored = ArgumentCaptor.forClass(StatisticData.class);
    // Both static mocks are active only inside the try block, so onEvent and the verify must run
    // within it; closing them restores the real static methods.
    try (MockedStatic<SessionProviderService> sessionProviderService = mockStatic(SessionProviderService.class);
        MockedStatic<AnalyticsUtils> analytics = mockStatic(AnalyticsUtils.class)) {
      sessionProviderService.when(SessionProviderService::getRepository)
                            .thenReturn(mock(ManageableRepository.class));

      listener.onEvent(new Event("exo.create.doc.newApp", "john", broadcastNode));

      // The default verify requires exactly one call to addStatisticData, and the captor keeps its
      // argument for the checks after the block.
      analytics.verify(() -> AnalyticsUtils.addStatisticData(stored.capture()));
    }

    StatisticData data = stored.getValue();
    assertEquals("documentCreated", data.getOperation());
    // The owner value must be the one returned by the stubbed ACL, not one taken from the
    // broadcasting user or the path.
    assertEquals("john", data.getParameters().get("documentsOwner"));
    assertEquals(path, data.getParameters().get("documentsPath"));

    // The provider must be closed after the event is handled; the missing-node test checks the
    // same.
    verify(systemProvider).close();
  }

  @Test
  public void aNodeGoneBeforeTheListenerRunsIsRecordedWithoutOwner() throws Exception {
    String path = "/Groups/platform/users/Documents/gone.docx";

    Node broadcastNode = mock(Node.class, RETURNS_DEEP_STUBS);
    when(broadcastNode.getPath()).thenReturn(path);
    when(broadcastNode.getName()).thenReturn("gone.docx");
    when(broadcastNode.getSession().getWorkspace().getName()).thenReturn("collaboration");

    SessionProvider systemProvider = mock(SessionProvider.class);
    Session systemSession = mock(Session.class);
    when(systemProvider.getSession(eq("collaboration"), any())).thenReturn(systemSession);
    // Because itemExists answers false and getItem is never stubbed, the statistic must still be
    // stored, just without an owner.
    when(systemSession.itemExists(path)).thenReturn(false);

    IdentityManager identityManager = mock(IdentityManager.class);
    when(identityManager.getOrCreateIdentity(anyString(), anyString())).thenReturn(new Identity("3"));

    AnalyticsDocumentsListener listener = new AnalyticsDocumentsListener() {
      public IdentityManager getIdentityManager() {
        return identityManager;
      }

      @Override
      SessionProvider createSystemProvider() {
        return systemProvider;
      }
    };

    ArgumentCaptor<StatisticData> stored = ArgumentCaptor.forClass(StatisticData.class);
    try (MockedStatic<SessionProviderService> sessionProviderService = mockStatic(SessionProviderService.class);
        MockedStatic<AnalyticsUtils> analytics = mockStatic(AnalyticsUtils.class)) {
      sessionProviderService.when(SessionProviderService::getRepository)
                            .thenReturn(mock(ManageableRepository.class));

      listener.onEvent(new Event("exo.upload.doc.newApp", "john", broadcastNode));

      analytics.verify(() -> AnalyticsUtils.addStatisticData(stored.capture()));
    }

    assertEquals("documentUploadedNewApp", stored.getValue().getOperation());

    // The owner key must be absent, not present with a null value, hence containsKey.
    assertFalse("no owner is read from a node that no longer exists",
                stored.getValue().getParameters().containsKey("documentsOwner"));

    verify(systemProvider).close();
  }

}
