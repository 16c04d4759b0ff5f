package io.melbetro.social.hidden.service;

import io.melbetro.social.hidden.model.HiddenApplication;

import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;

/**
 * Manages the applications that users chose to hide, and the applications
 * that are allowed to be hidden.
 */
public interface HiddenApplicationService {

  /**
   * Hides an application for a user
   *
   * @param type application type
   * @param name application name
   * @param username user identifier
   * @throws ObjectNotFoundException when the application doesn't exist or the
   *           user can't view it
   * @throws IllegalArgumentException with the code
   *           {@code hiddenApplication.hideNotAllowed} when the application is
   *           not allowed to be hidden
   */
  void hide(String type, String name, String username) throws ObjectNotFoundException;

  /**
   * Shows again an application hidden by a user
   *
   * @param type application type
   * @param name application name
   * @param username user identifier
   */
  void show(String type, String name, String username);

  /**
   * @param type application type
   * @param name application name
   * @param username user identifier
   * @return true when the user has hidden the application
   */
  boolean isHidden(String type, String name, String username);

  /**
   * @param username user identifier
   * @param language user language, when available
   * @return the applications hidden by the user and still visible to him,
   *         ordered by hiding date ascending
   */
  List<HiddenApplication> getHiddenApplications(String username, String language);

  /**
   * Removes the choice of every user who hid the application
   *
   * @param type application type
   * @param name application name
   */
  void clearHiddenChoices(String type, String name);

  /**
   * Hides the target application for every user who hid the source one
   *
   * @param type applications type
   * @param fromName source application name
   * @param toName target application name
   */
  void copyHiddenChoices(String type, String fromName, String toName);

  /**
   * Allows or disallows hiding an application; disallowing clears the choices
   * of the users who hid it
   *
   * @param type application type
   * @param name application name
   * @param allowed whether users may hide the application
   */
  void setHideAllowed(String type, String name, boolean allowed);

  /**
   * @param type application type
   * @param name application name
   * @return true when users may hide the application
   */
  boolean isHideAllowed(String type, String name);

}
