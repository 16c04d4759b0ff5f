// Stand-in for the portal's portlet preferences: the settings of one application window.
package org.welvelix.portal.pom.spi.portlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Portlet {

  private final Map<String, String> values = new ConcurrentHashMap<>();

  public String getValue(String name) {
    return values.get(name);
  }

  public void setValue(String name, String value) {
    values.put(name, value);
  }
}
