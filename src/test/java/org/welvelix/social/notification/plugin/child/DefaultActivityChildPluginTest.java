/*
 * Tests that `DefaultActivityChildPlugin.makeContent` renders an activity in the recipient's mail
 * palette and drops a black text colour from the activity title. The branding service and activity
 * manager are mocks, reached through static lookups that `mockStatic` redirects. Groovy template
 * processing is stubbed to capture the `TemplateContext` it receives, and the assertions inspect
 * that captured context.
 */
package org.welvelix.social.notification.plugin.child;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.commons.api.notification.NotificationContext;
import org.welvelix.commons.api.notification.model.NotificationInfo;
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
import org.junit.Test;
import org.mockito.MockedStatic;

public class DefaultActivityChildPluginTest {

  /**
   * The rendered activity gets the recipient's mail palette, and a black text
   * colour is stripped so that the palette's text colour applies.
   */
  @Test
  public void theActivityIsRenderedInTheRecipientsPalette() {
    BrandingService brandingService = mock(BrandingService.class);
    // The palette is stubbed only for the argument true, so an unstubbed argument would get
    // Mockito's empty map and the surface check would fail.
    when(brandingService.getDisplayMode("mary")).thenReturn("dark");
    // Map.of alone is immutable, so the HashMap copy keeps the palette writable.
    when(brandingService.getMailPalette(true)).thenReturn(new HashMap<>(Map.of("surface", "#1E2328")));
    ActivityManager activityManager = mock(ActivityManager.class);
    ExoSocialActivity activity = mock(ExoSocialActivity.class);
    when(activityManager.getActivity("12")).thenReturn(activity);
    when(activityManager.getActivityTitle(activity)).thenReturn("<p style=\"color:#000000\">black</p>");
    // The recipient "mary" and activity id "12" must match the stubbed keys above, or the mocks
    // return defaults.
    NotificationInfo notification = NotificationInfo.instance().setTo("mary");
    notification.with(SocialNotificationUtils.ACTIVITY_ID.getKey(), "12");
    NotificationContext ctx = mock(NotificationContext.class);
    when(ctx.getNotificationInfo()).thenReturn(notification);

    AtomicReference<TemplateContext> rendered = new AtomicReference<>();
    // Static mocks last only inside this try-with-resources block, so makeContent must run within
    // it.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class);
         MockedStatic<Utils> utils = mockStatic(Utils.class);
         MockedStatic<NotificationPluginUtils> pluginUtils = mockStatic(NotificationPluginUtils.class);
         MockedStatic<MentionUtils> mentionUtils = mockStatic(MentionUtils.class);
         MockedStatic<TemplateUtils> templateUtils = mockStatic(TemplateUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(BrandingService.class)).thenReturn(brandingService);
      utils.when(Utils::getActivityManager).thenReturn(activityManager);
      pluginUtils.when(() -> NotificationPluginUtils.getLanguage("mary")).thenReturn("en");
      // The text passes through unchanged, so the asserted ACTIVITY value reflects only the
      // plugin's own processing.
      mentionUtils.when(() -> MentionUtils.substituteRoleWithLocale(anyString(), any())).thenAnswer(invocation -> invocation.getArgument(0));
      // Only the context matters here, so the rendered output is an empty string.
      templateUtils.when(() -> TemplateUtils.processGroovy(any(TemplateContext.class))).thenAnswer(invocation -> {
        rendered.set(invocation.getArgument(0));
        return "";
      });

      new DefaultActivityChildPlugin(new InitParams()).makeContent(ctx);
    }

    TemplateContext templateContext = rendered.get();
    // The palette map held only "surface", so "mode" must come from the stubbed display mode
    // "dark".
    assertEquals("dark", MailPalette.of(templateContext).get("mode"));
    assertEquals("#1E2328", MailPalette.of(templateContext).get("surface"));
    // The title's style="color:#000000" attribute is removed, turning it into "<p>black</p>".
    assertEquals("a black text is left to the palette's text colour", "<p>black</p>", templateContext.get("ACTIVITY"));
  }
}
