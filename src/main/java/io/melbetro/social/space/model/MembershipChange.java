package io.melbetro.social.space.model;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.Collections;
import java.util.Set;

/**
 * Describes a space membership change: the statuses to add and to remove, as
 * well as the statuses required or forbidden for the change to be accepted.
 *
 * @param add          statuses to add
 * @param remove       statuses to remove
 * @param requiredOneOf statuses at least one of which must be held, or empty
 *                     when no requirement applies
 * @param forbidden    statuses none of which may be held, or empty
 * @param otherwise    alternative change when the requirements are not met,
 *                     possibly null
 */
public record MembershipChange(Set<SpaceMembershipStatus> add,
                               Set<SpaceMembershipStatus> remove,
                               Set<SpaceMembershipStatus> requiredOneOf,
                               Set<SpaceMembershipStatus> forbidden,
                               MembershipChange otherwise) {

  /**
   * With no requirements and no alternative, accepts returns true for any held statuses.
   */
  public static MembershipChange of(Set<SpaceMembershipStatus> add, Set<SpaceMembershipStatus> remove) {
    return new MembershipChange(add, remove, Collections.emptySet(), Collections.emptySet(), null);
  }

  public MembershipChange requiring(Set<SpaceMembershipStatus> requiredOneOf,
                                    Set<SpaceMembershipStatus> forbidden,
                                    MembershipChange otherwise) {
    return new MembershipChange(add, remove, requiredOneOf, forbidden, otherwise);
  }

  /**
   * Evaluates the requirements against a status state.
   *
   * @param held statuses held, never null
   * @return true when the change is accepted
   */
  public boolean accepts(Set<SpaceMembershipStatus> held) {
    // An empty requiredOneOf accepts any state, while forbidden is always checked. With
    // requiredOneOf {MANAGER, PUBLISHER} and forbidden empty, held {PUBLISHER} is accepted. The
    // otherwise change is not consulted here.
    return (requiredOneOf.isEmpty() || requiredOneOf.stream().anyMatch(held::contains))
        && forbidden.stream().noneMatch(held::contains);
  }
}
