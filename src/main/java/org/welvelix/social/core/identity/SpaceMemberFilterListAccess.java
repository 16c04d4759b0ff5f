package org.welvelix.social.core.identity;

/**
 * Lists of the identities of a space's users.
 */
public final class SpaceMemberFilterListAccess {

  /** Which users of the space are listed: those holding the membership status of that name. */
  public enum Type {
    MEMBER
  }

  private SpaceMemberFilterListAccess() {
  }
}
