package io.melbetro.social.usercard.service;

import io.melbetro.social.usercard.model.UserCardSettings;

/**
 * The user card settings, shared by all users.
 */
public interface UserCardSettingService {

  /**
   * @param settings the new settings
   * @param user the name of the user saving them
   * @throws IllegalAccessException when the user is not an administrator
   * @throws IllegalArgumentException {@code userCard.invalidProperty} when a value is not a property
   *           name
   */
  void saveSettings(UserCardSettings settings, String user) throws IllegalAccessException;
}
