// Stand-in for the platform's base of notification child plug-ins: each renders its part of a parent notification.
package org.welvelix.commons.api.notification.plugin;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.container.xml.InitParams;

public abstract class AbstractNotificationChildPlugin {

  /**
   * @param initParams the plug-in's configuration, which nothing here reads
   */
  protected AbstractNotificationChildPlugin(InitParams initParams) {
  }

  public abstract String getId();

  /** @return the content of the notification */
  public abstract String makeContent(NotificationContext ctx);
}
