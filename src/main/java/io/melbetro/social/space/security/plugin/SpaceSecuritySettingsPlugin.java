package io.melbetro.social.space.security.plugin;

import org.welvelix.social.core.space.model.Space;

/**
 * Implemented, as a bean, by the applications that must act before the documents of a space are
 * kept inside it or let out.
 */
public interface SpaceSecuritySettingsPlugin {

  /**
   * Called before the change is written; throwing refuses it.
   */
  void beforeDocumentsKeptInsideChange(Space space, boolean keepDocumentsInside, String username) throws Exception;
}
