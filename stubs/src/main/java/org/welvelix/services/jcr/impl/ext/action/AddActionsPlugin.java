// Stand-in for the JCR's AddActionsPlugin: an action class and the event types it runs on, from the init parameters eventTypes and actionClassName.
package org.welvelix.services.jcr.impl.ext.action;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jcr.observation.Event;

import org.apache.commons.chain.Command;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.jcr.observation.ExtendedEvent;

public class AddActionsPlugin {

  private static final Map<String, Integer> EVENT_TYPES = Map.of("addProperty",
                                                                 Event.PROPERTY_ADDED,
                                                                 "changeProperty",
                                                                 Event.PROPERTY_CHANGED,
                                                                 "removeProperty",
                                                                 Event.PROPERTY_REMOVED,
                                                                 "checkin",
                                                                 ExtendedEvent.CHECKIN);

  private final List<Integer>               eventTypes;

  private final Command                     action;

  /** @param params {@code eventTypes}, names separated by commas, and {@code actionClassName} */
  public AddActionsPlugin(InitParams params) throws ReflectiveOperationException {
    // This stub reads only eventTypes and actionClassName, so each action runs on any item, unlike
    // the platform's plugin, whose configuration can also limit actions by path, node type and
    // workspace.
    eventTypes = Arrays.stream(params.getValueParam("eventTypes").getValue().split(","))
                       .map(name -> Objects.requireNonNull(EVENT_TYPES.get(name.trim()), name))
                       .toList();
    action = (Command) Class.forName(params.getValueParam("actionClassName").getValue()).getDeclaredConstructor().newInstance();
  }

  public List<Integer> getEventTypes() {
    return eventTypes;
  }

  public Command getAction() {
    return action;
  }
}
