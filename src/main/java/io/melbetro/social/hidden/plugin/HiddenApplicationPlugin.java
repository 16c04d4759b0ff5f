package io.melbetro.social.hidden.plugin;

import io.melbetro.social.hidden.model.HiddenApplication;

import org.welvelix.services.security.Identity;

/**
 * Describes the applications of one type that users can hide. Applications
 * add an implementation as a Spring bean.
 */
public interface HiddenApplicationPlugin {

  /**
   * @return the type of the applications handled by this plugin
   */
  String getApplicationType();

  /**
   * @param name application name
   * @param language user language, when available
   * @return a new {@link HiddenApplication} instance on each call, else null
   *         when the application doesn't exist
   */
  HiddenApplication getApplication(String name, String language);

  /**
   * @param name application name
   * @param identity user identity
   * @return true when the user can view the application
   */
  boolean canView(String name, Identity identity);

}
