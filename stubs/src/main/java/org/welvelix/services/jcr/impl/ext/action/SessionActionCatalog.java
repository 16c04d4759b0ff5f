// Stand-in for the JCR's SessionActionCatalog: the actions (commons-chain commands) run on item events, by event type.
package org.welvelix.services.jcr.impl.ext.action;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Item;

import org.apache.commons.chain.Command;
import org.springframework.stereotype.Service;
import org.welvelix.services.ext.action.InvocationContext;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

@Service
public class SessionActionCatalog {

  private static final Log                    LOG     = ExoLogger.getLogger(SessionActionCatalog.class);

  private final Map<Integer, List<Command>> actions = new ConcurrentHashMap<>();

  public void addPlugin(AddActionsPlugin plugin) {
    for (int eventType : plugin.getEventTypes()) {
      actions.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(plugin.getAction());
    }
  }

  /**
   * Runs the actions of that event type on the calling thread, each with an
   * {@link InvocationContext} holding the item and the event type; a failed action is logged.
   */
  @SuppressWarnings("unchecked")
  public void run(int eventType, Item item) {
    for (Command action : actions.getOrDefault(eventType, List.of())) {
      InvocationContext context = new InvocationContext();
      context.put(InvocationContext.CURRENT_ITEM, item);
      context.put(InvocationContext.EVENT, eventType);
      try {
        action.execute(context);
      } catch (Exception e) {
        LOG.warn("Action {} failed on event {}", action.getClass().getName(), eventType, e);
      }
    }
  }
}
