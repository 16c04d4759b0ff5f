package org.welvelix.social.core.storage.api;

import java.util.List;

import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.profile.ProfileFilter;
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
}
