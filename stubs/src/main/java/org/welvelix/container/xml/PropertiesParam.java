// Stand-in for the kernel's PropertiesParam: named properties of a component's init parameters.
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertiesParam {

  private String                    name;

  private final Map<String, String> properties = new LinkedHashMap<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProperty(String property) {
    return properties.get(property);
  }

  public void setProperty(String property, String value) {
    properties.put(property, value);
  }
}
