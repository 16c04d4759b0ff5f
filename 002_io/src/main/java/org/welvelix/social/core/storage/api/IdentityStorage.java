package org.welvelix.social.core.storage.api;

import org.welvelix.social.core.identity.model.Identity;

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
}
