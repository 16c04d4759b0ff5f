// Stand-in for the platform's NotificationPluginUtils: the language notifications are written in for a user.
package org.welvelix.commons.api.notification.plugin;

import java.util.Locale;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.utils.CommonsUtils;

public class NotificationPluginUtils {

  private NotificationPluginUtils() {
  }

  /**
   * @return the language the user chose (user setting {@code language} of the portal), else English
   */
  public static String getLanguage(String user) {
    SettingValue<?> language = CommonsUtils.getService(SettingService.class)
                                           .get(Context.USER.id(user), Scope.APPLICATION.id("Portal"), "language");
    return language == null ? Locale.ENGLISH.getLanguage() : String.valueOf(language.getValue());
  }
}
