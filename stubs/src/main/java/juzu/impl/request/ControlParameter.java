// Stand-in for Juzu's ControlParameter: one parameter of a controller handler, by name.
package juzu.impl.request;

public abstract class ControlParameter {

  private final String name;

  protected ControlParameter(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
