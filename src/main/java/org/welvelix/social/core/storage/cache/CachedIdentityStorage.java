/*
 * Passes every call to the database storage and caches only the pages of space users, in the
 * shared list cache. Each page is stored under a key built from the space's numeric id, the
 * filter, the user type, the offset and the limit, so any other query misses. Saving or updating
 * an identity empties the whole list cache, since the changed identity may appear in any page.
 * CachedSpaceStorage empties the same cache instance when a space changes.
 */
package org.welvelix.social.core.storage.cache;

import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.RDBMSIdentityStorageImpl;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The identity storage of the program: the database storage, with the lists of space users cached.
 * The file store keeps the avatars of identities, which nothing here reads.
 */
@Primary
@Service
public class CachedIdentityStorage implements IdentityStorage {

  /**
   * As a record it compares all five parts, so two equal queries share one entry; the filter part
   * matches only as far as ProfileFilter's own equals allows. Keying on the space id rather than
   * the Space object lets separate copies of one space share entries.
   */
  private record SpaceIdentitiesKey(long spaceId,
                                    ProfileFilter profileFilter,
                                    SpaceMemberFilterListAccess.Type type,
                                    long offset,
                                    long limit) {
  }

  private final RDBMSIdentityStorageImpl            storage;

  private final SocialCache<Object, List<Identity>> spaceIdentityLists;

  public CachedIdentityStorage(RDBMSIdentityStorageImpl storage, SocialStorageCacheService cacheService, FileService fileService) {
    this.storage = storage;
    this.spaceIdentityLists = cacheService.getSpaceIdentityListCache();
  }

  @Override
  public Identity findIdentityById(String id) {
    return storage.findIdentityById(id);
  }

  @Override
  public Identity findIdentity(String providerId, String remoteId) {
    return storage.findIdentity(providerId, remoteId);
  }

  @Override
  public Identity saveIdentity(Identity identity) {
    Identity saved = storage.saveIdentity(identity);
    // Cleared after the write, so a later read loads the new data; a load that started before the
    // clear is not kept, because SocialCache counts removals.
    clearSpaceIdentityLists();
    return saved;
  }

  @Override
  public Identity updateIdentity(Identity identity) {
    Identity updated = storage.updateIdentity(identity);
    clearSpaceIdentityLists();
    return updated;
  }

  @Override
  public List<Identity> getSpaceMemberIdentitiesByProfileFilter(Space space,
                                                                ProfileFilter profileFilter,
                                                                SpaceMemberFilterListAccess.Type type,
                                                                long offset,
                                                                long limit) {
    // On a miss the page is read from the database and kept, unless the result is null, in which
    // case it is loaded again on each call.
    return spaceIdentityLists.get(new SpaceIdentitiesKey(space.getSpaceId(), profileFilter, type, offset, limit),
                                  () -> storage.getSpaceMemberIdentitiesByProfileFilter(space, profileFilter, type, offset, limit));
  }

  /** Forgets the lists of space users, after a change of memberships or identities. */
  public void clearSpaceIdentityLists() {
    spaceIdentityLists.clear();
  }

  @Override
  public List<Identity> getIdentitiesByProfileFilter(String providerId, ProfileFilter profileFilter) {
    // Read straight from the database each time; only the pages of space users are cached.
    return storage.getIdentitiesByProfileFilter(providerId, profileFilter);
  }

  @Override
  public List<Identity> getIdentitiesForMentions(String providerId,
                                                 ProfileFilter profileFilter,
                                                 Relationship.Type excludedRelationship,
                                                 long offset,
                                                 long limit,
                                                 boolean forceLoadProfile) {
    return storage.getIdentitiesForMentions(providerId, profileFilter, excludedRelationship, offset, limit, forceLoadProfile);
  }
}
