/*
 * Looks up identities in the identity storage and creates a missing one on first request. A new
 * identity gets an empty profile, and a user identity has that profile filled from the
 * organization directory before it is saved. Every stored or updated user identity is then
 * reindexed under the "profile" type, while space identities skip the reindex. Profile-filtered
 * lists are read from storage and wrapped in a ListAccessImpl. The space variant keeps only the
 * members that also match the filter among user identities.
 */
package org.welvelix.social.core.manager;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.commons.utils.ListAccessImpl;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * A user's identity is created with the profile that the organization directory gives; its profile
 * is reindexed each time it is stored.
 */
@Service
public class IdentityManagerImpl implements IdentityManager {

  /**
   * Source and sink of every identity; the filtered lists are read from it too.
   */
  private final IdentityStorage              identityStorage;

  private final OrganizationService          organizationService;

  private final OrganizationIdentityProvider organizationIdentityProvider;

  private final IndexingService              indexingService;

  public IdentityManagerImpl(IdentityStorage identityStorage,
                             OrganizationService organizationService,
                             OrganizationIdentityProvider organizationIdentityProvider,
                             IndexingService indexingService) {
    this.identityStorage = identityStorage;
    this.organizationService = organizationService;
    this.organizationIdentityProvider = organizationIdentityProvider;
    this.indexingService = indexingService;
  }

  @Override
  public Identity getIdentity(String id) {
    return identityStorage.findIdentityById(id);
  }

  @Override
  public Identity getOrCreateUserIdentity(String userName) {
    // User identities are keyed by user name and space identities by the space's pretty name; both
    // resolve through getOrCreateIdentity.
    return getOrCreateIdentity(Identity.USER_PROVIDER, userName);
  }

  @Override
  public Identity getOrCreateSpaceIdentity(String spacePrettyName) {
    return getOrCreateIdentity(Identity.SPACE_PROVIDER, spacePrettyName);
  }

  @Override
  public void updateIdentity(Identity identity) {
    identityStorage.updateIdentity(identity);
    // The reindex follows the storage update so that it reads the stored state; space identities
    // are not reindexed.
    reindexUser(identity);
  }

  @Override
  public IdentityStorage getIdentityStorage() {
    return identityStorage;
  }

  @Override
  public ListAccess<Identity> getIdentitiesByProfileFilter(String providerId, ProfileFilter profileFilter, boolean forceLoadProfile) {
    return new ListAccessImpl<>(Identity.class, identityStorage.getIdentitiesByProfileFilter(providerId, profileFilter));
  }

  @Override
  public ListAccess<Identity> getSpaceIdentityByProfileFilter(Space space,
                                                              ProfileFilter profileFilter,
                                                              SpaceMemberFilterListAccess.Type type,
                                                              boolean forceLoadProfile) {
    // Ids of every user identity the filter matches, held in a set so that each space member is
    // checked with one lookup.
    Set<String> matching = identityStorage.getIdentitiesByProfileFilter(Identity.USER_PROVIDER, profileFilter)
                                          .stream()
                                          .map(Identity::getId)
                                          .collect(Collectors.toSet());
    // A member is kept only when its id is also in that set, so the result is the space's members
    // of the given type that pass the filter as the user search applies it.
    return new ListAccessImpl<>(Identity.class,
                                identityStorage.getSpaceMemberIdentitiesByProfileFilter(space, profileFilter, type, 0, 0)
                                               .stream()
                                               .filter(identity -> matching.contains(identity.getId()))
                                               .toList());
  }

  @Override
  public Identity getIdentity(long id) {
    // The numeric id is turned into its decimal string, the form the storage lookup takes.
    return getIdentity(String.valueOf(id));
  }

  @Override
  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    Identity identity = identityStorage.findIdentity(providerId, remoteId);
    // Only a missing identity is created; an existing one is returned as stored, with no reindex.
    if (identity == null) {
      identity = new Identity(providerId, remoteId);
      // The profile is attached before the directory copy and the save, so both work on the same
      // profile object.
      identity.setProfile(new Profile(identity));
      if (Identity.USER_PROVIDER.equals(providerId)) {
        populateFromDirectory(identity);
      }
      // The identity the storage returns replaces the local one, so the reindex uses the id it was
      // given on save.
      identity = identityStorage.saveIdentity(identity);
      reindexUser(identity);
    }
    return identity;
  }

  /**
   * Only identities of the user provider are reindexed as profiles; space identities pass through
   * untouched.
   */
  private void reindexUser(Identity identity) {
    if (Identity.USER_PROVIDER.equals(identity.getProviderId())) {
      indexingService.reindex("profile", identity.getId());
    }
  }

  /**
   * A user absent from the directory leaves the profile empty. Any error of the lookup or the copy
   * is rethrown as an IllegalStateException, so getOrCreateIdentity saves nothing when the
   * directory fails.
   */
  private void populateFromDirectory(Identity identity) {
    try {
      User user = organizationService.getUserHandler().findUserByName(identity.getRemoteId());
      if (user != null) {
        organizationIdentityProvider.populateProfile(identity.getProfile(), user);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Organization directory unavailable", e);
    }
  }
}
