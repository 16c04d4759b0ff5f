/*
 * Tests the notification settings portlet by running its handlers through the generated
 * descriptor, as john and then as mary, with a SettingService built directly. John saves a
 * plugin's channels and digest, then disables the mail channel. resetSetting for MAIL_CHANNEL then
 * returns his stored choices as JSON, and index renders a French page that carries them. Mary, who
 * saved nothing, gets an empty object.
 */
package org.welvelix.social.portlet.userNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;

import juzu.impl.plugin.controller.descriptor.ControllerDescriptor;
import juzu.impl.plugin.template.TemplateService;
import juzu.request.ApplicationContext;
import juzu.request.UserContext;

/**
 * The handlers run through the descriptor, as the portlet container runs them.
 */
public class UserNotificationSettingTest {

  private final UserNotificationSetting controller = new UserNotificationSetting(new SettingService(), new TemplateService());

  @After
  public void tearDown() {
    // The thread's user is cleared so that john or mary does not carry over into another test.
    ConversationState.setCurrent(null);
  }

  @Test
  public void choicesAreSavedShownAndResetPerUser() throws Exception {
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    ControllerDescriptor descriptor = UserNotificationSetting_.DESCRIPTOR;
    descriptor.getHandler("UserNotificationSetting.saveSetting")
              .invoke(controller, Map.of("pluginId", "NewUserPlugin", "channels", "MAIL_CHANNEL,WEB_CHANNEL", "digest", "Weekly"));
    descriptor.getHandler("UserNotificationSetting.saveActiveStatus")
              .invoke(controller, Map.of("channelId", "MAIL_CHANNEL", "enable", "false"));
    // resetSetting returns a JSON string. Comparing its map with this exact map shows that only
    // the plugin's channels and digest come back; the mail channel status saved just before has no
    // key in it.
    JSONObject settings = new JSONObject((String) descriptor.getHandler("UserNotificationSetting.resetSetting")
                                                            .invoke(controller, Map.of("params", "MAIL_CHANNEL")));
    assertEquals(Map.of("NewUserPlugin.channels", "MAIL_CHANNEL,WEB_CHANNEL", "NewUserPlugin.digest", "Weekly"),
                 settings.toMap());

    // index takes its locale from the UserContext lambda and its bundle from the
    // ApplicationContext lambda, which loads the UserNotificationSetting bundle for that locale.
    String page = (String) descriptor.getHandler("UserNotificationSetting.index")
                                     .invoke(controller,
                                             Map.of(),
                                             (UserContext) () -> Locale.FRENCH,
                                             (ApplicationContext) locale -> ResourceBundle.getBundle("locale.portlet.UserNotificationSetting",
                                                                                                     locale));
    assertTrue(page.contains("lang=\"fr\""));
    assertTrue(page.contains("Notification settings"));
    // The settings are embedded in the page as HTML-escaped JSON, with each quote written as
    // &quot;.
    assertTrue(page.contains("&quot;NewUserPlugin.digest&quot;:&quot;Weekly&quot;"));

    ConversationState.setCurrent(new ConversationState(new Identity("mary")));
    // Mary has saved nothing, so her reset gives "{}", which shows that the settings are kept per
    // user.
    assertEquals("{}", descriptor.getHandler("UserNotificationSetting.resetSetting").invoke(controller, Map.of("params", "")));
  }
}
