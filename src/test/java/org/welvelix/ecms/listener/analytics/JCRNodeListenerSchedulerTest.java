/*
 * Reads the listener's private static SCHEDULER by reflection and runs one task on it, to check
 * that delayed events run on a daemon thread, which does not keep the JVM alive.
 */
package org.welvelix.ecms.listener.analytics;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class JCRNodeListenerSchedulerTest {

  @Test
  public void testTheDelayedEventsRunOnADaemonThread() throws Exception {
    Field field = JCRNodeListener.class.getDeclaredField("SCHEDULER");
    field.setAccessible(true);
    ScheduledExecutorService scheduler = (ScheduledExecutorService) field.get(null);

    // The task returns its own thread's daemon flag, and the five-second bound on get keeps a
    // stuck scheduler from hanging the test.
    boolean daemon = scheduler.schedule(() -> Thread.currentThread().isDaemon(),
                                        0,
                                        TimeUnit.MILLISECONDS)
                              .get(5, TimeUnit.SECONDS);
    Assert.assertTrue(daemon);
  }
}
