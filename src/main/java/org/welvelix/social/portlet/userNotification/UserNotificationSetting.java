package org.welvelix.social.portlet.userNotification;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.services.security.ConversationState;

import juzu.Resource;
import juzu.View;
import juzu.impl.plugin.template.TemplateService;
import juzu.request.ApplicationContext;
import juzu.request.UserContext;
import juzu.template.Template;

/**
 * The notification settings portlet: how each notification plugin reaches the user (its channels,
 * and the digest grouping its mails) and which channels are on. Each choice is a setting of the
 * user's context in the {@code UserNotificationSetting} scope: {@code <pluginId>.channels},
 * {@code <pluginId>.digest}, {@code <channelId>.active}; without one, the default applies. The
 * page's script calls the resources, each of which answers the user's choices as one JSON object,
 * setting name to value.
 */
public class UserNotificationSetting {

  public static final Scope    NOTIFICATION_SCOPE = Scope.APPLICATION.id("UserNotificationSetting");

  private final SettingService settingService;

  private final Template       index;

  public UserNotificationSetting(SettingService settingService, TemplateService templateService) {
    this.settingService = settingService;
    this.index = new Template(templateService, "/org/welvelix/social/portlet/userNotification/templates/index.gtmpl");
  }

  /** The settings page, in the user's language, holding the user's choices for its script. */
  @View
  public String index(ApplicationContext applicationContext, UserContext userContext) throws IOException {
    Locale locale = userContext.getLocale();
    return index.with()
                .set("lang", locale.toLanguageTag())
                .set("title", applicationContext.resolveBundle(locale).getString("UINotification.title"))
                .set("settings", settings())
                .render();
  }

  /**
   * @param channels the channels on which the plugin notifies the user, comma-separated (e.g.
   *          {@code MAIL_CHANNEL,WEB_CHANNEL})
   * @param digest how the plugin's mails are grouped (e.g. {@code Daily}, {@code Weekly})
   */
  @Resource
  public String saveSetting(String pluginId, String channels, String digest) {
    save(pluginId + ".channels", channels);
    save(pluginId + ".digest", digest);
    return settings();
  }

  /**
   * @param enable {@code true} switches the channel on, anything else off
   */
  @Resource
  public String saveActiveStatus(String channelId, String enable) {
    save(channelId + ".active", String.valueOf(Boolean.parseBoolean(enable)));
    return settings();
  }

  /**
   * @param params the plugins and channels whose choices go back to the defaults, by id,
   *          comma-separated
   */
  @Resource
  public String resetSetting(String params) {
    Set<String> ids = Set.of(params.split(","));
    for (String name : stored().keySet()) {
      if (ids.contains(StringUtils.substringBeforeLast(name, "."))) {
        settingService.remove(context(), NOTIFICATION_SCOPE, name);
      }
    }
    return settings();
  }

  private void save(String name, String value) {
    settingService.set(context(), NOTIFICATION_SCOPE, name, SettingValue.create(value));
  }

  private String settings() {
    JSONObject settings = new JSONObject();
    stored().forEach((name, value) -> settings.put(name, value.getValue()));
    return settings.toString();
  }

  @SuppressWarnings("rawtypes")
  private Map<String, SettingValue> stored() {
    return settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                       context().getId(),
                                                       NOTIFICATION_SCOPE.getName(),
                                                       NOTIFICATION_SCOPE.getId());
  }

  private Context context() {
    return Context.USER.id(ConversationState.getCurrent().getIdentity().getUserId());
  }
}
