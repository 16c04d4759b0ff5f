// Stand-in for Juzu's ControllerDescriptor: a controller class and its handlers, through which the portlet container reaches them.
package juzu.impl.plugin.controller.descriptor;

import java.util.List;

import juzu.impl.request.ControllerHandler;

public class ControllerDescriptor {

  private final Class<?>                   type;

  private final List<ControllerHandler<?>> handlers;

  public ControllerDescriptor(Class<?> type, List<ControllerHandler<?>> handlers) {
    this.type = type;
    this.handlers = handlers;
  }

  /**
   * @return the controller class, of which the portlet container makes the instance that runs a
   *         handler
   */
  public Class<?> getType() {
    return type;
  }

  /**
   * @param handle {@code <controller class>.<method>}
   * @return the handler of that name, or null when there is none
   */
  public ControllerHandler<?> getHandler(String handle) {
    return handlers.stream().filter(handler -> handler.getHandle().equals(handle)).findFirst().orElse(null);
  }
}
