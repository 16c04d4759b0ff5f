package org.welvelix.social.core.storage.cache;

import java.util.List;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;

/**
 * The caches of the social storages, shared by every storage instance.
 */
@Service
public class SocialStorageCacheService {

  private final SocialCache<Long, SpaceEntity>      spaceCache             = new SocialCache<>();

  private final SocialCache<String, Long>           spaceRefCache          = new SocialCache<>();

  private final SocialCache<Integer, List<Long>>    spaceListCache         = new SocialCache<>();

  private final SocialCache<Object, List<Identity>> spaceIdentityListCache = new SocialCache<>();

  /** Spaces by id, as read from their committed rows. */
  public SocialCache<Long, SpaceEntity> getSpaceCache() {
    return spaceCache;
  }

  /** Space ids by pretty name or group id. */
  public SocialCache<String, Long> getSpaceRefCache() {
    return spaceRefCache;
  }

  /** Ids of the last spaces, by list size. */
  public SocialCache<Integer, List<Long>> getSpaceListCache() {
    return spaceListCache;
  }

  /** Identities of the users of spaces, by space, filter, type and page. */
  public SocialCache<Object, List<Identity>> getSpaceIdentityListCache() {
    return spaceIdentityListCache;
  }
}
