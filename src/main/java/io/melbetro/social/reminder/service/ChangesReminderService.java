package io.melbetro.social.reminder.service;

/**
 * Remembers which "changes reminders" (notices about a changed feature, e.g. {@code notes-tree})
 * each user has acknowledged.
 */
public interface ChangesReminderService {

  /**
   * @throws IllegalArgumentException {@code changesReminder.invalidName} for a malformed name
   */
  boolean isAcknowledged(String user, String name);

  /**
   * @throws IllegalArgumentException {@code changesReminder.invalidName} for a malformed name
   */
  void acknowledge(String user, String name);
}
