// Stand-in for the platform's NotificationInfo: a notification, its recipient and its owner parameters.
package org.welvelix.commons.api.notification.model;

import java.util.HashMap;
import java.util.Map;

public class NotificationInfo {

  private final Map<String, String> ownerParameter = new HashMap<>();

  private String                    to;

  public static NotificationInfo instance() {
    return new NotificationInfo();
  }

  public String getTo() {
    return to;
  }

  public NotificationInfo setTo(String to) {
    this.to = to;
    return this;
  }

  public NotificationInfo with(String key, String value) {
    ownerParameter.put(key, value);
    return this;
  }

  /** @return the owner parameter of that key, null if none */
  public String getValueOwnerParameter(String key) {
    return ownerParameter.get(key);
  }
}
