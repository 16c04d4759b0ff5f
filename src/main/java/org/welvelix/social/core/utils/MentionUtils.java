package org.welvelix.social.core.utils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mentions in the texts of activities.
 */
public class MentionUtils {

  /** A mention of the users holding a role in a space, e.g. {@code @role:manager}. */
  private static final Pattern ROLE_MENTION = Pattern.compile("@role:(member|manager|publisher|redactor)\\b");

  private MentionUtils() {
  }

  /**
   * @return the text, each role mention replaced by the role's label in the language of the locale
   *         (e.g. {@code @Managers})
   */
  public static String substituteRoleWithLocale(String text, Locale locale) {
    ResourceBundle labels = ResourceBundle.getBundle("locale.social.SpaceRoles",
                                                     locale,
                                                     ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    return ROLE_MENTION.matcher(text).replaceAll(mention -> Matcher.quoteReplacement("@" + labels.getString(mention.group(1))));
  }
}
