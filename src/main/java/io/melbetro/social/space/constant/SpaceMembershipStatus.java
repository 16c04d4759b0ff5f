package io.melbetro.social.space.constant;

/**
 * Statuses a user may hold in a space.
 */
public enum SpaceMembershipStatus {
  MEMBER, MANAGER, PUBLISHER, REDACTOR, INVITED, PENDING, IGNORED
}
