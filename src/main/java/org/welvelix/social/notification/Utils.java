package org.welvelix.social.notification;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.manager.ActivityManager;

/**
 * The social services the notification plug-ins use.
 */
public class Utils {

  private Utils() {
  }

  public static ActivityManager getActivityManager() {
    return CommonsUtils.getService(ActivityManager.class);
  }
}
