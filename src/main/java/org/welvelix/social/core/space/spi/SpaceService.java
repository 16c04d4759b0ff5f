package org.welvelix.social.core.space.spi;

import java.util.List;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.SpaceException;
import org.welvelix.social.core.space.model.Space;

/**
 * Spaces and their memberships. Membership writes decide on the committed membership rows, never on
 * the member lists of the space passed, which may be an old copy.
 */
public interface SpaceService {

  /**
   * @return the space, null if none
   */
  Space getSpaceById(String spaceId);

  /**
   * @return the space, null if none
   */
  Space getSpaceById(long spaceId);

  /**
   * @return the space, null if none
   */
  Space getSpaceByPrettyName(String prettyName);

  /**
   * @return the space bearing the group, e.g. {@code /spaces/team}, null if none
   */
  Space getSpaceByGroupId(String groupId);

  /** Members, managers and platform administrators view a space; every user views a public one. */
  boolean canViewSpace(Space space, String username);

  boolean isMember(Space space, String username);

  boolean isManager(Space space, String username);

  boolean isPublisher(Space space, String username);

  /** Makes the user a member; an invitation or a request to join becomes the membership. */
  void addMember(Space space, String username);

  /** Invites the user; a user who requested to join becomes a member, a member stays one. */
  void addInvitedUser(Space space, String username);

  /** Records the user's request to join; nothing for a member. */
  void addPendingUser(Space space, String username);

  /** Makes a member a publisher. */
  void addPublisher(Space space, String username);

  /** Makes a member a redactor. */
  void addRedactor(Space space, String username);

  /** Removes every membership status of the user. */
  void removeMember(Space space, String username);

  /** Makes a member a manager, or a manager a plain member. */
  void setManager(Space space, String username, boolean isManager);

  /** Ignores the space for a user who is not a member, dropping the invitation, or stops ignoring it. */
  void setIgnored(String spaceId, String username);

  /**
   * Saves the fields and extended properties of the space, except the security settings and the
   * parent, which the space may carry from an old copy.
   */
  Space updateSpace(Space space);

  /**
   * Saves the space as {@link #updateSpace(Space)} does, and moves it when a parent is given: -1
   * detaches it, null or 0 leaves it where it is.
   *
   * @param identitiesToInvite users invited to the space, possibly null
   * @param username user making the change
   * @throws SpaceException when the user may not use the parent or it is not a valid one
   */
  Space updateSpace(Space space, Long parentSpaceId, List<Identity> identitiesToInvite, String username) throws SpaceException;

  /** Refuses a move of the space as {@link #updateSpace(Space, Long, List, String)} would, changing nothing. */
  void checkSpaceParentChange(Space space, Long parentSpaceId, String username) throws SpaceException;

  void registerSpaceLifeCycleListener(SpaceLifeCycleListener listener);

  void unregisterSpaceLifeCycleListener(SpaceLifeCycleListener listener);

  /**
   * @return the spaces the user is a member of that match the filter, with the fields that matched
   *         (a {@link org.welvelix.social.core.space.SpaceListAccess})
   */
  ListAccess<Space> getMemberSpacesByFilter(String username, SpaceFilter spaceFilter);

  /** Managers post in a space; its members too, unless it has redactors, who are then the only members posting. */
  boolean canRedactOnSpace(Space space, String username);
}
