package org.welvelix.social.core.space.spi;

import io.melbetro.social.space.plugin.SpaceExtendedPropertiesLifeCycleEvent;

/**
 * Listens to the life of spaces; called synchronously, on the thread making the change. Each
 * method does nothing unless overridden.
 */
public interface SpaceLifeCycleListener {

  /** A member became a manager. */
  default void grantedLead(SpaceLifeCycleEvent event) {
  }

  /** A member became a publisher. */
  default void addPublisherUser(SpaceLifeCycleEvent event) {
  }

  /** A member became a redactor. */
  default void addRedactorUser(SpaceLifeCycleEvent event) {
  }

  default void extendedPropertiesUpdated(SpaceExtendedPropertiesLifeCycleEvent event) {
  }
}
