package io.melbetro.social.people.model;

/**
 * A group of the filter by groups of a people directory, as stored.
 *
 * @param groupId the technical id of the group, e.g. {@code /spaces/paris}
 * @param spaceId the id of the space bearing the group when it was saved, null for a group that
 *                  is not a space group
 */
public record DirectoryGroup(String groupId, String spaceId) {
}
