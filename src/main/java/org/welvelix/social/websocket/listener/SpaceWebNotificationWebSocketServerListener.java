package org.welvelix.social.websocket.listener;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.websocket.SpaceWebNotificationWebSocketService;

/**
 * Handles the messages that clients publish on the space web notifications' channel, a JSON text
 * {@code {"wsEventName": …, "message": {…}}}: the service receives them in the portal container
 * (current on this thread only), and they are not delivered to the channel's subscribers.
 */
public class SpaceWebNotificationWebSocketServerListener implements ServerChannel.MessageListener {

  private static final Log                           LOG = ExoLogger.getLogger(SpaceWebNotificationWebSocketServerListener.class);

  private final PortalContainer                      container;

  private final SpaceWebNotificationWebSocketService service;

  private final String                               channel;

  public SpaceWebNotificationWebSocketServerListener(PortalContainer container,
                                                     SpaceWebNotificationWebSocketService service,
                                                     String channel) {
    this.container = container;
    this.service = service;
    this.channel = channel;
  }

  /** @return false for a message of the listener's channel, which is handled here; else true */
  @Override
  public boolean onMessage(ServerSession from, ServerChannel channel, ServerMessage.Mutable message) {
    if (!this.channel.equals(channel.getId())) {
      return true;
    }
    ExoContainerContext.setCurrentContainer(container);
    try {
      JSONObject data = new JSONObject((String) message.getData());
      service.receiveMessage(from.getId(), data.getString("wsEventName"), data.getJSONObject("message").toMap());
    } catch (JSONException e) {
      LOG.warn("Dropped a message of client {} on {} that is not a web notification message", from.getId(), this.channel, e);
    } finally {
      ExoContainerContext.setCurrentContainer(null);
    }
    return false;
  }
}
