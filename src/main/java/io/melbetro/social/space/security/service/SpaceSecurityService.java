package io.melbetro.social.space.security.service;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;

import java.util.Collection;
import java.util.Set;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.space.model.Space;

/**
 * The security settings of spaces and the rights they give, decided on committed rows.
 */
public interface SpaceSecurityService {

  /** The stored settings, without any access check. */
  SpaceSecuritySettings getSettings(long spaceId) throws ObjectNotFoundException;

  /** The stored settings, for a user who can view the space. */
  SpaceSecuritySettings getSettings(long spaceId, String username) throws ObjectNotFoundException, IllegalAccessException;

  /** The settings carried by the given, possibly cached, space. */
  SpaceSecuritySettings getDisplaySettings(Space space);

  /** The settings a space template gives, from its stored row. */
  SpaceSecuritySettings getTemplateSettings(long templateId) throws ObjectNotFoundException;

  /** Refuses the change as {@link #updateSettings} would, without writing anything. */
  void checkCanUpdateSettings(long spaceId, SpaceSecuritySettings changes, String username) throws ObjectNotFoundException,
                                                                                           IllegalAccessException;

  /**
   * Applies the non-null settings of the change.
   *
   * @return the settings as stored
   */
  SpaceSecuritySettings updateSettings(long spaceId, SpaceSecuritySettings changes, String username) throws ObjectNotFoundException,
                                                                                                     IllegalAccessException;

  boolean isDocumentsKeptInside(SpaceSecuritySettings settings);

  boolean canManageDocumentsAccess(Space space, SpaceSecuritySettings settings, String username);

  boolean canManageSpace(Space space, String username);

  /** The statuses of the user's committed membership rows. */
  Set<SpaceMembershipStatus> getMemberStatuses(long spaceId, String username);

  /** The given users who are committed members or managers, enabled and not deleted. */
  Set<String> getCommittedMembers(long spaceId, Collection<String> usernames);

  boolean isExternalFeatureEnabled();

  boolean isExternalMemberAllowed(SpaceSecuritySettings settings);
}
