// Stand-in for the kernel's InitParams: the parameters a component is configured with, by name.
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam>      valueParams      = new LinkedHashMap<>();

  private final Map<String, PropertiesParam> propertiesParams = new LinkedHashMap<>();

  public void addParameter(ValueParam param) {
    valueParams.put(param.getName(), param);
  }

  public void addParam(PropertiesParam param) {
    propertiesParams.put(param.getName(), param);
  }

  /** @return the parameter of that name, or null */
  public ValueParam getValueParam(String name) {
    return valueParams.get(name);
  }

  /** @return the parameter of that name, or null */
  public PropertiesParam getPropertiesParam(String name) {
    return propertiesParams.get(name);
  }
}
