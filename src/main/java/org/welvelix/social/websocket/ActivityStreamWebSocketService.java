package org.welvelix.social.websocket;

import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.IdentityRegistry;

/**
 * The WebSocket channel of the activity stream, {@link #CHANNEL}: while the service is started, the
 * cometd server relays the channel's messages to the other nodes of the cluster, so that every
 * browser hears of the activity stream's changes whatever node it is connected to.
 */
public class ActivityStreamWebSocketService {

  public static final String          CHANNEL = "/eXo/Application/ActivityStream";

  private final EXoContinuationBayeux continuationBayeux;

  /**
   * The kernel gives the service the collaborators of the activity stream's WebSocket services;
   * relaying the channel needs only {@code continuationBayeux}, the others may be null.
   */
  public ActivityStreamWebSocketService(PortalContainer container,
                                        ListenerService listenerService,
                                        IdentityRegistry identityRegistry,
                                        OrganizationService organizationService,
                                        UserACL userACL,
                                        EXoContinuationBayeux continuationBayeux,
                                        InitParams params) {
    this.continuationBayeux = continuationBayeux;
  }

  public void start() {
    continuationBayeux.observeChannel(CHANNEL);
  }

  public void stop() {
    continuationBayeux.unobserveChannel(CHANNEL);
  }
}
