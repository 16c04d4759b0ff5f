// Stand-in for the platform's TemplateContext: the values a notification template is rendered with.
package org.welvelix.commons.api.notification.service.template;

import java.util.HashMap;
import java.util.Map;

public class TemplateContext {

  private final String              pluginId;

  private final Map<String, Object> values = new HashMap<>();

  /**
   * @param pluginId the plug-in whose template is rendered
   */
  public TemplateContext(String pluginId) {
    this.pluginId = pluginId;
  }

  public String getPluginId() {
    return pluginId;
  }

  public void put(String key, Object value) {
    values.put(key, value);
  }

  public Object get(String key) {
    return values.get(key);
  }
}
