// Stand-in for Juzu's Request: makes the dispatches (a handler with its values) that the generated companions hand out.
package juzu.impl.request;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import juzu.request.Phase;

public final class Request {

  private Request() {
  }

  public static Phase.Action.Dispatch createActionDispatch(ControllerHandler<Phase.Action> handler, Object... arguments) {
    return new Phase.Action.Dispatch(handler, values(handler, arguments));
  }

  public static Phase.View.Dispatch createViewDispatch(ControllerHandler<Phase.View> handler, Object... arguments) {
    return new Phase.View.Dispatch(handler, values(handler, arguments));
  }

  public static Phase.Resource.Dispatch createResourceDispatch(ControllerHandler<Phase.Resource> handler,
                                                               Object... arguments) {
    return new Phase.Resource.Dispatch(handler, values(handler, arguments));
  }

  /**
   * The arguments are the values of the handler's phase parameters, in their order; contextual
   * parameters take none. A null value is left out.
   */
  private static Map<String, String> values(ControllerHandler<?> handler, Object[] arguments) {
    Map<String, String> values = new LinkedHashMap<>();
    Iterator<Object> argument = Arrays.asList(arguments).iterator();
    for (ControlParameter parameter : handler.getParameters()) {
      if (parameter instanceof PhaseParameter) {
        Object value = argument.next();
        if (value != null) {
          values.put(parameter.getName(), value.toString());
        }
      }
    }
    return values;
  }
}
