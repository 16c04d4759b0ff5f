/*
 * Builds the mail body of an activity notification. It reads the activity id from the
 * notification, loads the activity and its title, rewrites role mentions for the recipient's
 * language and strips black-only style attributes. The result goes into the template context as
 * ACTIVITY, along with the recipient's mail palette and its mode. The Groovy template named by
 * this plug-in's id then renders it.
 */
package org.welvelix.social.notification.plugin.child;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
import org.welvelix.commons.api.notification.plugin.AbstractNotificationChildPlugin;
import org.welvelix.commons.api.notification.plugin.NotificationPluginUtils;
import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;
import org.welvelix.commons.notification.template.TemplateUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.utils.MentionUtils;
import org.welvelix.social.notification.Utils;
import org.welvelix.social.notification.plugin.SocialNotificationUtils;

/**
 * Renders the activity a notification is about, for its recipient: role mentions in the
 * recipient's language, and the colours of the recipient's display mode (light or dark). A text
 * colour of plain black is dropped so that the palette's text colour applies.
 */
public class DefaultActivityChildPlugin extends AbstractNotificationChildPlugin {

  /**
   * Used both as the plug-in id and to name the template context.
   */
  public static final String   ID          = "DefaultActivityChildPlugin";

  /** A style attribute holding only a black text colour. */
  private static final Pattern BLACK_STYLE = Pattern.compile("\\s+style\\s*=\\s*\"\\s*color\\s*:\\s*(?:#000000|#000|black)\\s*;?\\s*\"",
                                                             Pattern.CASE_INSENSITIVE);

  public DefaultActivityChildPlugin(InitParams initParams) {
    super(initParams);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String makeContent(NotificationContext ctx) {
    NotificationInfo notification = ctx.getNotificationInfo();
    ActivityManager activityManager = Utils.getActivityManager();
    ExoSocialActivity activity = activityManager.getActivity(notification.getValueOwnerParameter(SocialNotificationUtils.ACTIVITY_ID.getKey()));
    // The recipient's language becomes a locale by language tag, e.g. "fr" selects the French role
    // labels.
    Locale locale = Locale.forLanguageTag(NotificationPluginUtils.getLanguage(notification.getTo()));
    String title = MentionUtils.substituteRoleWithLocale(activityManager.getActivityTitle(activity), locale);

    TemplateContext templateContext = new TemplateContext(ID);
    templateContext.put("ACTIVITY", BLACK_STYLE.matcher(title).replaceAll(""));
    BrandingService brandingService = CommonsUtils.getService(BrandingService.class);
    // Any mode other than exactly "dark", null included, gives the light palette.
    boolean dark = "dark".equals(brandingService.getDisplayMode(notification.getTo()));
    Map<String, String> palette = brandingService.getMailPalette(dark);
    // Adds the mode to the map the branding service returned, so the template can read it beside
    // the colours.
    palette.put("mode", dark ? "dark" : "light");
    templateContext.put(MailPalette.CONTEXT_KEY, palette);
    return TemplateUtils.processGroovy(templateContext);
  }
}
