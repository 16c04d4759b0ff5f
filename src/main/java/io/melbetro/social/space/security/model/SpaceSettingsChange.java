package io.melbetro.social.space.security.model;

import java.util.Map;

/**
 * Describes a change of space security settings.
 *
 * @param extendedProperties extended properties modifications to apply
 */
public record SpaceSettingsChange(Map<String, String> extendedProperties) {
}
