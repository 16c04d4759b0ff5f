// Stand-in for the portal's SecuritySettingService: the registration settings, read from the settings store.
package io.melbetro.portal.security.service;

import io.melbetro.portal.security.constant.UserRegistrationType;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Global settings {@code registrationType} (a {@link UserRegistrationType} name, RESTRICTED when
 * unset) and {@code registrationExternalUser} ("true" or "false", false when unset).
 */
@Service
public class SecuritySettingService {

  private static final Scope   SCOPE = new Scope("APPLICATION", "SecuritySettings");

  private final SettingService settingService;

  public SecuritySettingService(SettingService settingService) {
    this.settingService = settingService;
  }

  public UserRegistrationType getRegistrationType() {
    SettingValue<?> value = settingService.get(Context.GLOBAL, SCOPE, "registrationType");
    return value == null ? UserRegistrationType.RESTRICTED : UserRegistrationType.valueOf(String.valueOf(value.getValue()));
  }

  public boolean isRegistrationExternalUser() {
    SettingValue<?> value = settingService.get(Context.GLOBAL, SCOPE, "registrationExternalUser");
    return value != null && Boolean.parseBoolean(String.valueOf(value.getValue()));
  }
}
