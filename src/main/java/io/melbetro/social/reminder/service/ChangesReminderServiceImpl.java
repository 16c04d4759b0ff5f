/*
 * Checks each reminder name against a pattern before touching settings, then reads or writes a
 * per-user setting named after the reminder. A reminder counts as acknowledged when that setting
 * is present.
 */
package io.melbetro.social.reminder.service;

import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * An acknowledged reminder is a setting named after it in the user context, in the
 * {@code ChangesReminder} scope. Names are lower-case words joined by dashes.
 */
@Service
public class ChangesReminderServiceImpl implements ChangesReminderService {

  public static final Scope    CHANGES_REMINDER_SCOPE = Scope.APPLICATION.id("ChangesReminder");

  /**
   * Matches names like notes-tree or v2. Rejects upper case, underscores, the empty name, and
   * leading, trailing or doubled dashes such as -a, a- or a--b.
   */
  private static final Pattern NAME                   = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

  private final SettingService settingService;

  public ChangesReminderServiceImpl(SettingService settingService) {
    this.settingService = settingService;
  }

  @Override
  public boolean isAcknowledged(String user, String name) {
    checkName(name);
    // The stored value is never read; any setting present counts as acknowledged.
    return settingService.get(Context.USER.id(user), CHANGES_REMINDER_SCOPE, name) != null;
  }

  @Override
  public void acknowledge(String user, String name) {
    checkName(name);
    settingService.set(Context.USER.id(user), CHANGES_REMINDER_SCOPE, name, SettingValue.create("true"));
  }

  private void checkName(String name) {
    if (name == null || !NAME.matcher(name).matches()) {
      throw new IllegalArgumentException("changesReminder.invalidName");
    }
  }
}
