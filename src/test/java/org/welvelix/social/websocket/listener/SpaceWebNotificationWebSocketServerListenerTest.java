/*
 * Sends one client message to the space web notification listener, built with a mocked container
 * and service for the "/SpaceWebNotification" channel. The test checks that onMessage returns
 * false and passes the event to the service. setUp recreates all mocks before each test, so no
 * state carries over between tests.
 */
package org.welvelix.social.websocket.listener;

import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.welvelix.container.PortalContainer;
import org.welvelix.social.websocket.SpaceWebNotificationWebSocketService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class SpaceWebNotificationWebSocketServerListenerTest {

  /**
   * The event name sits at the top level, and the item is a JSON string nested inside "message",
   * hence the double escaping.
   */
  private static final String                                READ_MESSAGE =
                                                                          "{\"wsEventName\":\"notification.read.item\",\"message\":{\"spaceWebNotificationItem\":\"{\\\"userId\\\":5,\\\"spaceId\\\":7}\"}}";

  private SpaceWebNotificationWebSocketService               service;

  private SpaceWebNotificationWebSocketServerListener        listener;

  private ServerChannel                                      channel;

  private ServerMessage.Mutable                              message;

  @Before
  public void setUp() {
    service = Mockito.mock(SpaceWebNotificationWebSocketService.class);
    listener = new SpaceWebNotificationWebSocketServerListener(Mockito.mock(PortalContainer.class),
                                                               service,
                                                               "/SpaceWebNotification");

    channel = Mockito.mock(ServerChannel.class);
    // Matches the channel name the listener was constructed with.
    Mockito.when(channel.getId()).thenReturn("/SpaceWebNotification");

    message = Mockito.mock(ServerMessage.Mutable.class);
    Mockito.when(message.getData()).thenReturn(READ_MESSAGE);
  }

  @Test
  public void testAClientsMessageIsHandledAndNotDeliveredToTheChannel() throws Exception {
    ServerSession client = Mockito.mock(ServerSession.class);
    Mockito.when(client.getId()).thenReturn("client");

    // False means the message is not delivered to the channel.
    Assert.assertFalse(listener.onMessage(client, channel, message));
    // The service must get the session id and the event name taken from the message data; the
    // third argument is not checked.
    Mockito.verify(service).receiveMessage(ArgumentMatchers.eq("client"), ArgumentMatchers.eq("notification.read.item"), ArgumentMatchers.any());
  }

}
