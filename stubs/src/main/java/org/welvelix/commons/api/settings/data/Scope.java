// Stand-in for the platform's settings Scope: a scope type (APPLICATION) and an id in it.
package org.welvelix.commons.api.settings.data;

public class Scope {

  public static final Scope APPLICATION = new Scope("APPLICATION", null);

  private final String name;

  private final String id;

  public Scope(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public Scope id(String id) {
    return new Scope(name, id);
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }
}
