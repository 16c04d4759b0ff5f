package io.melbetro.social.space.service;

import java.util.List;

import org.welvelix.social.core.space.model.Space;

/**
 * Tells the space listeners about a change of extended properties.
 */
public interface SpaceExtendedPropertiesNotifier {

  void extendedPropertiesUpdated(Space space, List<String> changedProperties, String username);
}
