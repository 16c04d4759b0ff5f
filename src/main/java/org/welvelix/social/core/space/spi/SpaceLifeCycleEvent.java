/*
 * Hands a SpaceLifeCycleListener callback the space it concerns, set once at construction and
 * never replaced.
 */
package org.welvelix.social.core.space.spi;

import org.welvelix.social.core.space.model.Space;

/**
 * Something happened to a space.
 */
public class SpaceLifeCycleEvent {

  private final Space space;

  public SpaceLifeCycleEvent(Space space) {
    this.space = space;
  }

  public Space getSpace() {
    return space;
  }
}
