// Stand-in for Juzu's Phase: the action, view and resource phases of a request, each with its dispatch.
package juzu.request;

import java.util.Map;

import juzu.impl.request.ControllerHandler;

public abstract class Phase {

  public static final Action   ACTION   = new Action();

  public static final View     VIEW     = new View();

  public static final Resource RESOURCE = new Resource();

  private Phase() {
  }

  /**
   * A handler with the values of its phase parameters, by name: what a URL to the handler carries.
   * An action answers the view dispatch that the portlet container renders next.
   */
  public abstract static class Dispatch {

    private final ControllerHandler<?>  handler;

    private final Map<String, String> values;

    private Dispatch(ControllerHandler<?> handler, Map<String, String> values) {
      this.handler = handler;
      this.values = values;
    }

    public ControllerHandler<?> getHandler() {
      return handler;
    }

    public Map<String, String> getValues() {
      return values;
    }
  }

  /** Changes state, then names the view to render. */
  public static final class Action extends Phase {

    private Action() {
    }

    public static final class Dispatch extends Phase.Dispatch {
      public Dispatch(ControllerHandler<Action> handler, Map<String, String> values) {
        super(handler, values);
      }
    }
  }

  /** Renders markup. */
  public static final class View extends Phase {

    private View() {
    }

    public static final class Dispatch extends Phase.Dispatch {
      public Dispatch(ControllerHandler<View> handler, Map<String, String> values) {
        super(handler, values);
      }
    }
  }

  /** Answers a script's request with data. */
  public static final class Resource extends Phase {

    private Resource() {
    }

    public static final class Dispatch extends Phase.Dispatch {
      public Dispatch(ControllerHandler<Resource> handler, Map<String, String> values) {
        super(handler, values);
      }
    }
  }
}
