package org.welvelix.social.notification.plugin;

import org.welvelix.commons.api.notification.model.ArgumentLiteral;

/**
 * The arguments of the social notifications.
 */
public class SocialNotificationUtils {

  /** The id of the activity a notification is about. */
  public static final ArgumentLiteral<String> ACTIVITY_ID = new ArgumentLiteral<>("activityId");

  private SocialNotificationUtils() {
  }
}
