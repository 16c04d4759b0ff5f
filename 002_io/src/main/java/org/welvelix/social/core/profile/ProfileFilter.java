package org.welvelix.social.core.profile;

/**
 * The criteria of a search of profiles; with none set, every profile matches.
 */
public class ProfileFilter {
}
