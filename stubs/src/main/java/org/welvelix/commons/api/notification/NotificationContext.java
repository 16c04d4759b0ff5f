// Stand-in for the platform's NotificationContext: what a notification plug-in works on.
package org.welvelix.commons.api.notification;

import org.welvelix.commons.api.notification.model.NotificationInfo;

public class NotificationContext {

  private NotificationInfo notificationInfo;

  public NotificationInfo getNotificationInfo() {
    return notificationInfo;
  }

  public NotificationContext setNotificationInfo(NotificationInfo notificationInfo) {
    this.notificationInfo = notificationInfo;
    return this;
  }
}
