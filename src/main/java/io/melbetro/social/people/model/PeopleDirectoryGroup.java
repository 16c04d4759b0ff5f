package io.melbetro.social.people.model;

/**
 * A group as shown on the edition panel of a people directory.
 *
 * @param groupId the technical id of the group
 * @param label   the label shown: the space display name of a space group, else the group label
 */
public record PeopleDirectoryGroup(String groupId, String label) {
}
