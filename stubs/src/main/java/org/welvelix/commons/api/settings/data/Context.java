// Stand-in for the platform's settings Context: a context type (GLOBAL, USER) and an id in it.
package org.welvelix.commons.api.settings.data;

import java.util.Objects;

public class Context {

  public static final Context GLOBAL = new Context("GLOBAL", null);

  public static final Context USER   = new Context("USER", null);

  private final String name;

  private final String id;

  public Context(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public Context id(String id) {
    return new Context(name, id);
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Context other && Objects.equals(name, other.name) && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, id);
  }
}
