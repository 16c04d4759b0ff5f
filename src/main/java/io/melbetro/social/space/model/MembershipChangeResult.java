package io.melbetro.social.space.model;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.Set;

/**
 * Describes the statuses actually added, respectively removed, upon the
 * application of a {@link MembershipChange}.
 *
 * @param added   statuses actually added, empty when nothing was added
 * @param removed statuses actually removed, empty when nothing was removed
 */
public record MembershipChangeResult(Set<SpaceMembershipStatus> added, Set<SpaceMembershipStatus> removed) {

  /**
   * True when applying the change had no effect; both sets must be non-null.
   */
  public boolean isEmpty() {
    return added.isEmpty() && removed.isEmpty();
  }
}
