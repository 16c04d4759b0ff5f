package org.welvelix.social.core.storage.api;

import java.util.List;

import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.space.model.Space;

/**
 * Stores the identities and their profiles.
 */
public interface IdentityStorage {

  /**
   * @return the identity with its profile, null if none
   */
  Identity findIdentityById(String id);

  /**
   * @return the identity of that provider and remote id with its profile, null if none
   */
  Identity findIdentity(String providerId, String remoteId);

  /**
   * Creates the identity with its profile.
   *
   * @return the identity, holding its id
   */
  Identity saveIdentity(Identity identity);

  /** Stores whether the identity is enabled and deleted, and its profile. */
  Identity updateIdentity(Identity identity);

  /**
   * @return the identities, enabled or not, of the space's users of that type matching the filter,
   *         by user name; a limit of 0 returns them all
   */
  List<Identity> getSpaceMemberIdentitiesByProfileFilter(Space space,
                                                         ProfileFilter profileFilter,
                                                         SpaceMemberFilterListAccess.Type type,
                                                         long offset,
                                                         long limit);

  /**
   * @return the identities of the provider, not deleted, matching the filter's name, by remote id;
   *         the filter's viewer left out
   */
  List<Identity> getIdentitiesByProfileFilter(String providerId, ProfileFilter profileFilter);

  /**
   * @param excludedRelationship the identities in a relationship of that status with the filter's
   *          viewer are left out
   * @param forceLoadProfile whether the profiles are loaded; they always are here
   * @return a page of the identities to suggest in a mention: those of
   *         {@link #getIdentitiesByProfileFilter(String, ProfileFilter)} not in that relationship
   */
  List<Identity> getIdentitiesForMentions(String providerId,
                                          ProfileFilter profileFilter,
                                          Relationship.Type excludedRelationship,
                                          long offset,
                                          long limit,
                                          boolean forceLoadProfile);
}
