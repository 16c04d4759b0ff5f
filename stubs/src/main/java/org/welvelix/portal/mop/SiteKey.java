// Stand-in for the portal's SiteKey: a site's type ("portal", "group", "user") and name.
package org.welvelix.portal.mop;

import java.util.Objects;

public class SiteKey {

  private final String typeName;

  private final String name;

  public SiteKey(String typeName, String name) {
    this.typeName = typeName;
    this.name = name;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SiteKey other && Objects.equals(typeName, other.typeName) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeName, name);
  }

  public static SiteKey portal(String name) {
    return new SiteKey("portal", name);
  }
}
