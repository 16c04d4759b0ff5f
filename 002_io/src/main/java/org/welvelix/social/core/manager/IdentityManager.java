package org.welvelix.social.core.manager;

import org.welvelix.social.core.identity.model.Identity;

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
}
