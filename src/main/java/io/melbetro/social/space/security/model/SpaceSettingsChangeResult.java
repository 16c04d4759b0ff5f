package io.melbetro.social.space.security.model;

import java.util.Map;

/**
 * Describes the extended properties of the security settings read upon an
 * update and the ones stored by it.
 *
 * @param previous extended properties of the security settings read upon the
 *                 update
 * @param stored   extended properties of the security settings stored by the
 *                 update
 */
public record SpaceSettingsChangeResult(Map<String, String> previous, Map<String, String> stored) {
}
