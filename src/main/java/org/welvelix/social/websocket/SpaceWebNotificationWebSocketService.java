package org.welvelix.social.websocket;

import java.util.Map;

import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.websocket.listener.SpaceWebNotificationWebSocketServerListener;

/**
 * The WebSocket channel of the space web notifications: the messages that browsers send on
 * {@link #CHANNEL} (e.g. {@code notification.read.item} when the user has read an item) are handled
 * on the server, each by the listeners of its event name.
 */
public class SpaceWebNotificationWebSocketService {

  public static final String                                CHANNEL = "/SpaceWebNotification";

  private final ListenerService                             listenerService;

  private final EXoContinuationBayeux                       continuationBayeux;

  private final SpaceWebNotificationWebSocketServerListener serverListener;

  public SpaceWebNotificationWebSocketService(PortalContainer container,
                                              ListenerService listenerService,
                                              EXoContinuationBayeux continuationBayeux) {
    this.listenerService = listenerService;
    this.continuationBayeux = continuationBayeux;
    this.serverListener = new SpaceWebNotificationWebSocketServerListener(container, this, CHANNEL);
  }

  /** Listens to the clients' messages on the channel. */
  public void start() {
    continuationBayeux.addListener(CHANNEL, serverListener);
  }

  public void stop() {
    continuationBayeux.removeListener(CHANNEL, serverListener);
  }

  /**
   * Broadcasts a client's message: the event {@code wsEventName}, from the client, with the
   * message's content as data (e.g. {@code spaceWebNotificationItem}, a JSON text of the item's
   * {@code userId} and {@code spaceId}).
   */
  public void receiveMessage(String clientId, String wsEventName, Map<String, Object> message) {
    listenerService.broadcast(wsEventName, clientId, message);
  }
}
