// Stand-in for Juzu's ContextualParameter: a handler parameter that the portlet container supplies by type.
package juzu.impl.request;

public class ContextualParameter extends ControlParameter {

  private final Class<?> type;

  public ContextualParameter(String name, Class<?> type) {
    super(name);
    this.type = type;
  }

  public Class<?> getType() {
    return type;
  }
}
