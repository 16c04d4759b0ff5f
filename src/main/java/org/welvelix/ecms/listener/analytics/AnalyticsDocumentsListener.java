package org.welvelix.ecms.listener.analytics;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.utils.AnalyticsUtils;

import javax.jcr.Node;
import javax.jcr.Session;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.jcr.impl.core.NodeImpl;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Records a statistic of a document created or uploaded, broadcast by the documents applications
 * as {@code (event name, user, document node)}: the operation of the event, the user's identity,
 * the document's path and, when the document still exists, its owner, read through a system
 * session.
 */
public class AnalyticsDocumentsListener extends Listener<String, Node> {

  private IdentityManager identityManager;

  /** @return the statistic's operation of that event */
  static String operationOf(String eventName) {
    return switch (eventName) {
      case "exo.create.doc.newApp" -> "documentCreated";
      case "exo.upload.doc.newApp" -> "documentUploadedNewApp";
      case "exo.upload.doc.oldApp" -> "documentUploadedOldApp";
      default -> throw new IllegalArgumentException("Not a document event: " + eventName);
    };
  }

  @Override
  public void onEvent(Event<String, Node> event) throws Exception {
    Node node = event.getData();
    String path = node.getPath();
    StatisticData data = new StatisticData();
    data.setOperation(operationOf(event.getEventName()));
    data.getParameters().put("documentsName", node.getName());
    data.getParameters().put("documentsPath", path);
    SessionProvider systemProvider = createSystemProvider();
    try {
      Session session = systemProvider.getSession(node.getSession().getWorkspace().getName(), SessionProviderService.getRepository());
      if (session.itemExists(path)) {
        data.getParameters().put("documentsOwner", ((NodeImpl) session.getItem(path)).getACL().getOwner());
      }
    } finally {
      systemProvider.close();
    }
    Identity identity = getIdentityManager().getOrCreateIdentity(Identity.USER_PROVIDER, event.getSource());
    data.setUserId(Long.parseLong(identity.getId()));
    AnalyticsUtils.addStatisticData(data);
  }

  IdentityManager getIdentityManager() {
    if (identityManager == null) {
      identityManager = CommonsUtils.getService(IdentityManager.class);
    }
    return identityManager;
  }

  SessionProvider createSystemProvider() {
    return SessionProvider.createSystemProvider();
  }
}
