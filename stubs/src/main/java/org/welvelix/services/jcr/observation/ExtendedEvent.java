// Stand-in for the platform's ExtendedEvent: the JCR event types it adds to javax.jcr.observation.Event.
package org.welvelix.services.jcr.observation;

public final class ExtendedEvent {

  public static final int CHECKIN = 8192;

  private ExtendedEvent() {
  }
}
