package org.welvelix.social.core.space.spi;

import org.welvelix.social.core.space.model.Space;

/**
 * Something happened to a space, about one user (the target).
 */
public class SpaceLifeCycleEvent {

  private final Space  space;

  private final String target;

  public SpaceLifeCycleEvent(Space space, String target) {
    this.space = space;
    this.target = target;
  }

  public Space getSpace() {
    return space;
  }

  public String getTarget() {
    return target;
  }
}
