package org.welvelix.social.core.manager;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The social identities of users and spaces.
 */
public interface IdentityManager {

  /**
   * @return the identity with its profile, null if none
   */
  Identity getIdentity(String id);

  /**
   * @return the identity of that provider's object, created at the first call
   */
  Identity getOrCreateIdentity(String providerId, String remoteId);

  /**
   * @return the identity of the user, created at the first call
   */
  Identity getOrCreateUserIdentity(String userName);

  /**
   * @return the identity of the space, created at the first call
   */
  Identity getOrCreateSpaceIdentity(String spacePrettyName);

  /** Stores whether the identity is enabled and deleted, and its profile. */
  void updateIdentity(Identity identity);

  /**
   * @return the identity with its profile, null if none
   */
  Identity getIdentity(long id);

  IdentityStorage getIdentityStorage();

  /**
   * @param forceLoadProfile whether the profiles are loaded; they always are here
   * @return the identities of the provider matching the filter, by remote id; the filter's viewer
   *         left out
   */
  ListAccess<Identity> getIdentitiesByProfileFilter(String providerId, ProfileFilter profileFilter, boolean forceLoadProfile);

  /**
   * @param forceLoadProfile whether the profiles are loaded; they always are here
   * @return the identities of the space's users of that type matching the filter; the filter's
   *         viewer left out
   */
  ListAccess<Identity> getSpaceIdentityByProfileFilter(Space space,
                                                       ProfileFilter profileFilter,
                                                       SpaceMemberFilterListAccess.Type type,
                                                       boolean forceLoadProfile);
}
