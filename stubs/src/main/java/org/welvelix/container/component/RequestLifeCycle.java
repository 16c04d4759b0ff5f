// Stand-in for the kernel's RequestLifeCycle: begins and ends, on the current thread, a request of a container's components.
package org.welvelix.container.component;

import java.util.ArrayDeque;
import java.util.Deque;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;

/**
 * The component taking part in requests is the EntityManagerService. Requests nest; each
 * {@link #end()} ends the last one begun on the thread.
 */
public final class RequestLifeCycle {

  private static final ThreadLocal<Deque<ExoContainer>> CONTAINERS = ThreadLocal.withInitial(ArrayDeque::new);

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    container.getComponentInstanceOfType(EntityManagerService.class).startRequest(container);
    CONTAINERS.get().push(container);
  }

  public static void end() {
    Deque<ExoContainer> containers = CONTAINERS.get();
    if (containers.isEmpty()) {
      CONTAINERS.remove();
      throw new IllegalStateException("No request begun on this thread");
    }
    ExoContainer container = containers.pop();
    if (containers.isEmpty()) {
      CONTAINERS.remove();
    }
    container.getComponentInstanceOfType(EntityManagerService.class).endRequest(container);
  }
}
