// Stand-in for Juzu's ControllerHandler: a controller method of one phase with its parameters, invoked as the portlet container asks.
package juzu.impl.request;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import juzu.request.Phase;

public class ControllerHandler<P extends Phase> {

  private final String                 handle;

  private final Method                 method;

  private final List<ControlParameter> parameters;

  /**
   * @param method the controller method; a companion naming a method that its controller lacks
   *          fails to load
   */
  public ControllerHandler(String handle, P phase, Class<?> type, Method method, List<ControlParameter> parameters) {
    this.handle = handle;
    this.method = Objects.requireNonNull(method, handle);
    this.parameters = parameters;
  }

  /**
   * @return the handler's name, {@code <controller class>.<method>}
   */
  public String getHandle() {
    return handle;
  }

  public List<ControlParameter> getParameters() {
    return parameters;
  }

  /**
   * Invokes the handler on a controller: each phase parameter takes the request's value of its
   * name (null when absent), each contextual parameter the given object of its type.
   *
   * @return what the handler answers
   * @throws Exception what the handler throws
   */
  public Object invoke(Object controller, Map<String, String> values, Object... contextuals) throws Exception {
    Object[] arguments = new Object[parameters.size()];
    for (int i = 0; i < arguments.length; i++) {
      ControlParameter parameter = parameters.get(i);
      arguments[i] = parameter instanceof ContextualParameter contextual ? Arrays.stream(contextuals)
                                                                                 .filter(contextual.getType()::isInstance)
                                                                                 .findFirst()
                                                                                 .orElse(null)
                                                                         : values.get(parameter.getName());
    }
    try {
      return method.invoke(controller, arguments);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception cause ? cause : e;
    }
  }
}
