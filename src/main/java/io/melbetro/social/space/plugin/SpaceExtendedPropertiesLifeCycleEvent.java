package io.melbetro.social.space.plugin;

import java.util.List;

import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceLifeCycleEvent;

/**
 * Extended properties of a space changed; the space holds their new values.
 */
public class SpaceExtendedPropertiesLifeCycleEvent extends SpaceLifeCycleEvent {

  private final List<String> changedProperties;

  public SpaceExtendedPropertiesLifeCycleEvent(Space space, List<String> changedProperties) {
    super(space);
    this.changedProperties = changedProperties;
  }

  public List<String> getChangedProperties() {
    return changedProperties;
  }
}
