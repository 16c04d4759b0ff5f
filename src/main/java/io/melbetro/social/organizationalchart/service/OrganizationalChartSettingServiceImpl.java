/*
 * Checks that the saving user is an administrator, then that the center user is null or numeric.
 * Only after both checks does it write the chart's settings to the global context, under a scope
 * named after the chart id. A refused or invalid request writes nothing.
 */
package io.melbetro.social.organizationalchart.service;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;

/**
 * Stores a chart's {@code centerUser} and {@code hasHeaderTitle} as global settings of the
 * {@code OrganizationalChart.<id>} scope. Charts sit on portal pages, which only administrators
 * edit.
 */
@Service
public class OrganizationalChartSettingServiceImpl implements OrganizationalChartSettingService {

  private final SettingService settingService;

  private final UserACL        userAcl;

  public OrganizationalChartSettingServiceImpl(SettingService settingService, UserACL userAcl) {
    this.settingService = settingService;
    this.userAcl = userAcl;
  }

  @Override
  public void saveSettings(String id, String centerUser, boolean hasHeaderTitle, String user) throws IllegalAccessException {
    // The administrator check runs before the input check, so a non-administrator gets
    // IllegalAccessException even when the center user is invalid.
    if (!userAcl.isAdministrator(userAcl.getUserIdentity(user))) {
      throw new IllegalAccessException("User " + user + " can't edit the organizational chart " + id);
    }
    // StringUtils.isNumeric accepts only digits and is false for an empty string. So "42" passes,
    // while "", "-1" and "4.2" are rejected.
    if (centerUser != null && !StringUtils.isNumeric(centerUser)) {
      throw new IllegalArgumentException("organizationalChart.invalidCenterUser");
    }
    Scope scope = Scope.APPLICATION.id("OrganizationalChart." + id);
    if (centerUser == null) {
      settingService.remove(Context.GLOBAL, scope, "centerUser");
    } else {
      settingService.set(Context.GLOBAL, scope, "centerUser", SettingValue.create(centerUser));
    }
    // Always written, as "true" or "false", whether or not the center user changed.
    settingService.set(Context.GLOBAL, scope, "hasHeaderTitle", SettingValue.create(String.valueOf(hasHeaderTitle)));
  }
}
