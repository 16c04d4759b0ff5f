package io.melbetro.social.navigation.service;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Stores the home page as the {@code HomePage} setting of the user context, in the
 * {@code Navigation} scope.
 */
@Service
public class UserHomePageServiceImpl implements UserHomePageService {

  public static final Scope  NAVIGATION_SCOPE  = Scope.APPLICATION.id("Navigation");

  public static final String HOME_PAGE_SETTING = "HomePage";

  private final SettingService settingService;

  public UserHomePageServiceImpl(SettingService settingService) {
    this.settingService = settingService;
  }

  @Override
  public void saveUserHomePage(String user, String uri) {
    if (!isLocalPath(uri)) {
      throw new IllegalArgumentException("navigation.home.invalidUri");
    }
    settingService.set(Context.USER.id(user), NAVIGATION_SCOPE, HOME_PAGE_SETTING, SettingValue.create(uri));
  }

  /** A path on this server: no scheme, no host (not even "//host"), starting with "/". */
  private boolean isLocalPath(String uri) {
    if (StringUtils.isBlank(uri) || !uri.startsWith("/") || uri.startsWith("//")) {
      return false;
    }
    try {
      URI parsed = new URI(uri);
      return parsed.getScheme() == null && parsed.getAuthority() == null;
    } catch (URISyntaxException e) {
      return false;
    }
  }
}
