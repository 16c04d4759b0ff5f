package io.melbetro.social.space.model;

/**
 * Describes a change of a space's parent, along with the parent read before
 * the change.
 *
 * @param readParentSpaceId parent space id as it was read before the change
 * @param parentSpaceId     new parent space id
 */
public record SpaceParentChange(long readParentSpaceId, long parentSpaceId) {
}
