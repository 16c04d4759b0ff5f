/*
 * Starts the service with a mocked Bayeux as its only non-null dependency and verifies that
 * start() calls observeChannel for the activity stream channel. stop() runs in finally even if
 * verification fails.
 */
package org.welvelix.social.websocket;

import org.junit.Test;
import org.mockito.Mockito;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

public class ActivityStreamWebSocketServiceTest {

  @Test
  public void testTheChannelIsRelayedToTheOtherNodes() {
    EXoContinuationBayeux continuationBayeux = Mockito.mock(EXoContinuationBayeux.class);
    ActivityStreamWebSocketService service = new ActivityStreamWebSocketService(null, null,null, null, null, continuationBayeux, null);

    service.start();
    try {
      Mockito.verify(continuationBayeux).observeChannel("/eXo/Application/ActivityStream");
    } finally {
      service.stop();
    }
  }
}
