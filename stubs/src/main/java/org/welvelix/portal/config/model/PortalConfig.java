// Stand-in for the portal's PortalConfig: a site's type, name and label (text or "#{key}" expression).
package org.welvelix.portal.config.model;

public class PortalConfig {

  private final String type;

  private final String name;

  private final String label;

  public PortalConfig(String type, String name, String label) {
    this.type = type;
    this.name = name;
    this.label = label;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }
}
