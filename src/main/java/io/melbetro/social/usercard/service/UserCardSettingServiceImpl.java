/*
 * Saves the five user card values in three steps: it refuses a user who is not an administrator,
 * then validates every value, and only then writes each value as a global setting. Because the
 * writes come last, a rejected user or a bad value changes no stored setting.
 */
package io.melbetro.social.usercard.service;

import io.melbetro.social.usercard.model.UserCardSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;

/**
 * Stores each value as a global setting of the {@code UserCard} scope: {@code UserCardFirstFieldSetting},
 * {@code UserCardSecondFieldSetting}, {@code UserCardThirdFieldSetting},
 * {@code UserCardDisplayedPhoneSetting} and {@code UserCardDisplayedEmailSetting}; a null value
 * removes the setting.
 */
@Service
public class UserCardSettingServiceImpl implements UserCardSettingService {

  public static final Scope    USER_CARD_SCOPE = Scope.APPLICATION.id("UserCard");

  public static final String   FIRST_FIELD_SETTING = "UserCardFirstFieldSetting";

  public static final String   SECOND_FIELD_SETTING = "UserCardSecondFieldSetting";

  public static final String   THIRD_FIELD_SETTING = "UserCardThirdFieldSetting";

  public static final String   DISPLAYED_PHONE_SETTING = "UserCardDisplayedPhoneSetting";

  public static final String   DISPLAYED_EMAIL_SETTING = "UserCardDisplayedEmailSetting";

  /**
   * A property name is one letter followed by letters or digits, and matches() requires the whole
   * value to fit: "firstName" and "phone2" pass, while "2phone" and "first_name" fail.
   */
  private static final Pattern PROPERTY_NAME   = Pattern.compile("[A-Za-z][A-Za-z0-9]*");

  private final SettingService settingService;

  private final UserACL        userAcl;

  public UserCardSettingServiceImpl(SettingService settingService, UserACL userAcl) {
    this.settingService = settingService;
    this.userAcl = userAcl;
  }

  @Override
  public void saveSettings(UserCardSettings settings, String user) throws IllegalAccessException {
    // The administrator check runs first, so a non-administrator gets IllegalAccessException even
    // when the values are invalid.
    if (!userAcl.isAdministrator(userAcl.getUserIdentity(user))) {
      throw new IllegalAccessException("User " + user + " is not an administrator");
    }
    // LinkedHashMap keeps insertion order, so the settings are removed or written in the record's
    // field order.
    Map<String, String> values = new LinkedHashMap<>();
    values.put(FIRST_FIELD_SETTING, settings.firstField());
    values.put(SECOND_FIELD_SETTING, settings.secondField());
    values.put(THIRD_FIELD_SETTING, settings.thirdField());
    values.put(DISPLAYED_PHONE_SETTING, settings.displayedPhone());
    values.put(DISPLAYED_EMAIL_SETTING, settings.displayedEmail());
    // Null values skip the pattern because null means remove. One non-null value that fails makes
    // the whole call throw before any setting is touched.
    if (values.values().stream().anyMatch(value -> value != null && !PROPERTY_NAME.matcher(value).matches())) {
      throw new IllegalArgumentException("userCard.invalidProperty");
    }
    // Every one of the five names is either removed or set, so a settings object whose fields are
    // all null clears all five settings.
    values.forEach((name, value) -> {
      if (value == null) {
        settingService.remove(Context.GLOBAL, USER_CARD_SCOPE, name);
      } else {
        settingService.set(Context.GLOBAL, USER_CARD_SCOPE, name, SettingValue.create(value));
      }
    });
  }
}
