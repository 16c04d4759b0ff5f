// Stand-in for the portal's BrandingService: the users' display mode (light or dark) and the mail colours of each.
package org.welvelix.portal.branding;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * A user's display mode is the user setting {@code displayMode}, {@code light} when unset.
 */
@Service
public class BrandingService {

  private static final Scope               SCOPE         = Scope.APPLICATION.id("Branding");

  private static final Map<String, String> LIGHT_PALETTE = Map.of("surface", "#FFFFFF", "text", "#1F2328", "link", "#2F5E92");

  private static final Map<String, String> DARK_PALETTE  = Map.of("surface", "#1E2328", "text", "#E6E8EB", "link", "#8AB4F8");

  private final SettingService             settingService;

  public BrandingService(SettingService settingService) {
    this.settingService = settingService;
  }

  public String getDisplayMode(String user) {
    SettingValue<?> mode = settingService.get(Context.USER.id(user), SCOPE, "displayMode");
    return mode == null ? "light" : String.valueOf(mode.getValue());
  }

  public void setDisplayMode(String user, String mode) {
    settingService.set(Context.USER.id(user), SCOPE, "displayMode", SettingValue.create(mode));
  }

  /** @return the colours of the mails, by name, in a map of the caller's own */
  public Map<String, String> getMailPalette(boolean dark) {
    return new HashMap<>(dark ? DARK_PALETTE : LIGHT_PALETTE);
  }
}
