package io.melbetro.social.people.model;

import java.util.List;

/**
 * The filter by groups of a people directory, as shown on the edition panel to a user.
 *
 * @param groups             the stored groups that the user may select
 * @param otherGroupsApplied whether stored groups that the user may not select apply too
 * @param otherGroupsCount   the number of those other groups, 0 for a user who may not set the
 *                             filter by groups
 * @param unresolvableGroups whether stored groups no longer exist, told only to a user who may
 *                             set the filter by groups
 * @param groupFilterInvalid whether the stored filter is unreadable, told only to a user who may
 *                             set the filter by groups
 * @param missingGroups      whether stored groups no longer exist, the filter is unreadable or its
 *                             groups must be set again
 */
public record PeopleDirectoryEditorGroups(List<PeopleDirectoryGroup> groups,
                                          boolean otherGroupsApplied,
                                          int otherGroupsCount,
                                          boolean unresolvableGroups,
                                          boolean groupFilterInvalid,
                                          boolean missingGroups) {
}
