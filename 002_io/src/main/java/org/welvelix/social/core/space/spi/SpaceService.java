package org.welvelix.social.core.space.spi;

import org.welvelix.social.core.space.model.Space;

/**
 * Spaces and their memberships. Membership writes decide on the stored memberships, not on the
 * given {@link Space}'s user lists.
 */
public interface SpaceService {

  /**
   * @param prettyName the space's pretty name
   * @return the space, or null when there is none of that name
   */
  Space getSpaceByPrettyName(String prettyName);

  /**
   * Makes a user a member of the space; an invited or pending user becomes a member, a member is
   * left as is.
   *
   * @param space the space
   * @param username user identifier
   */
  void addMember(Space space, String username);

  /**
   * Records a user's request to join the space, pending a manager's validation.
   *
   * @param space the space
   * @param username user identifier
   */
  void addPendingUser(Space space, String username);

  /**
   * Toggles whether a user ignores the space; ignoring it drops the user's invitation for good.
   * Members are left as they are.
   *
   * @param spaceId the space's id
   * @param username user identifier
   */
  void setIgnored(String spaceId, String username);
}
