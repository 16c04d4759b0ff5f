// Stand-in for the kernel's ListenerService: listeners by event name, each called in turn when its event is broadcast.
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

@Service
public class ListenerService {

  private static final Log                         LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  /** Adds the listener under its name, the name of the event it listens to. */
  public void addListener(Listener<?, ?> listener) {
    listeners.computeIfAbsent(listener.getName(), name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Calls the listeners of that event on the calling thread; a listener's failure is logged and
   * does not stop the others.
   */
  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String name, S source, D data) {
    for (Listener<?, ?> listener : listeners.getOrDefault(name, List.of())) {
      try {
        ((Listener<S, D>) listener).onEvent(new Event<>(name, source, data));
      } catch (Exception e) {
        LOG.warn("Listener {} failed on event {}", listener.getClass().getName(), name, e);
      }
    }
  }
}
