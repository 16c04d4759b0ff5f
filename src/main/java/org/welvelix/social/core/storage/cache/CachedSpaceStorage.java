/*
 * Wraps the database space storage: reads go through three shared caches, and each write runs in
 * the parent class first and then drops the cached data for that space. Lookups by pretty name or
 * group id cache only the id and then read through getSpaceById, so one cached entity serves all
 * three routes. The cached value is the entity, which is turned into a Space on each read.
 * Eviction also empties the lists of spaces and, in the cache shared with the identity storage,
 * the pages of space users.
 */
package org.welvelix.social.core.storage.cache;

import io.melbetro.social.space.model.MembershipChange;
import io.melbetro.social.space.model.MembershipChangeResult;
import io.melbetro.social.space.model.SpaceParentChange;
import io.melbetro.social.space.security.model.SpaceSettingsChange;
import io.melbetro.social.space.security.model.SpaceSettingsChangeResult;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceExternalInvitationDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.metadata.favorite.FavoriteService;
import org.welvelix.web.security.security.RemindPasswordTokenService;

/**
 * The space storage of the program: spaces read from their committed rows are cached, by id, and
 * their ids by pretty name and group id. Each write evicts the space once committed; a load that an
 * eviction or a write overtook is not kept (see {@link SocialCache}). Each read returns a space of
 * its own.
 */
@Service
public class CachedSpaceStorage extends SpaceStorage {

  /**
   * The two prefixes keep pretty names and group ids apart in the one reference cache, e.g. the
   * keys "prettyName:team" and "groupId:/spaces/team".
   */
  private static final String                    PRETTY_NAME = "prettyName:";

  private static final String                    GROUP_ID    = "groupId:";

  private final SocialCache<Long, SpaceEntity>   spaces;

  private final SocialCache<String, Long>        spaceRefs;

  private final SocialCache<Integer, List<Long>> spaceLists;

  private final SocialStorageCacheService        cacheService;

  public CachedSpaceStorage(SpaceDAO spaceDAO,
                            SpaceMemberDAO spaceMemberDAO,
                            IdentityStorage identityStorage,
                            IdentityDAO identityDAO,
                            ActivityDAO activityDAO,
                            SpaceExternalInvitationDAO spaceExternalInvitationDAO,
                            SocialStorageCacheService cacheService,
                            FavoriteService favoriteService,
                            RemindPasswordTokenService remindPasswordTokenService) {
    super(spaceDAO,
          spaceMemberDAO,
          identityStorage,
          identityDAO,
          activityDAO,
          spaceExternalInvitationDAO,
          favoriteService,
          remindPasswordTokenService);
    this.cacheService = cacheService;
    this.spaces = cacheService.getSpaceCache();
    this.spaceRefs = cacheService.getSpaceRefCache();
    this.spaceLists = cacheService.getSpaceListCache();
  }

  @Override
  public Space getSpaceById(long spaceId) {
    // A missing space loads as null, which SocialCache does not keep, so it is read from the
    // database again on each call.
    return toSpace(spaces.get(spaceId, () -> spaceDAO.findCommitted(spaceId)));
  }

  @Override
  public Space getSpaceByPrettyName(String prettyName) {
    // An unknown pretty name yields null and nothing is cached; a known one yields an id that is
    // then resolved like any id lookup.
    Long spaceId = spaceRefs.get(PRETTY_NAME + prettyName, () -> spaceDAO.findIdByPrettyName(prettyName));
    return spaceId == null ? null : getSpaceById(spaceId);
  }

  @Override
  public Space getSpaceByGroupId(String groupId) {
    Long spaceId = spaceRefs.get(GROUP_ID + groupId, () -> spaceDAO.findIdByGroupId(groupId));
    return spaceId == null ? null : getSpaceById(spaceId);
  }

  @Override
  public List<Space> getLastSpaces(int limit) {
    // Each limit is its own entry, so 10 and 20 are cached apart. Every id is resolved again
    // through getSpaceById, and ids whose space no longer loads are dropped, so the result can be
    // shorter than the cached id list.
    return spaceLists.get(limit, () -> spaceDAO.getLastSpaces(limit))
                     .stream()
                     .map(this::getSpaceById)
                     .filter(Objects::nonNull)
                     .toList();
  }

  @Override
  public Space saveSpace(Space space, boolean isNew) {
    return cleared(super.saveSpace(space, isNew));
  }

  @Override
  public Space saveSpace(Space space, Long parentSpaceId, boolean isNew) {
    return cleared(super.saveSpace(space, parentSpaceId, isNew));
  }

  @Override
  public Space saveSpace(Space space, SpaceParentChange parentChange) {
    return cleared(super.saveSpace(space, parentChange));
  }

  @Override
  public Space renameSpace(Space space) {
    return cleared(super.renameSpace(space));
  }

  @Override
  public SpaceSettingsChangeResult applySettingsChange(long spaceId, SpaceSettingsChange change) {
    // The write runs before the eviction, so a reload reads the new row; if the write throws,
    // nothing is evicted.
    SpaceSettingsChangeResult result = super.applySettingsChange(spaceId, change);
    clearSpaceCached(String.valueOf(spaceId));
    return result;
  }

  @Override
  public MembershipChangeResult changeMembership(long spaceId, String username, MembershipChange change) {
    MembershipChangeResult result = super.changeMembership(spaceId, username, change);
    clearSpaceCached(String.valueOf(spaceId));
    return result;
  }

  @Override
  public void ignoreSpace(String spaceId, String username) {
    super.ignoreSpace(spaceId, username);
    clearSpaceCached(spaceId);
  }

  /**
   * Forgets the space, the references to it, the lists of spaces and the lists of space users.
   */
  public void clearSpaceCached(String spaceId) {
    // The id must be a decimal number, otherwise Long.valueOf throws after the write has already
    // run.
    Long id = Long.valueOf(spaceId);
    spaces.remove(id);
    // Matches on the id value, which removes both the pretty-name and group-id references,
    // including any under a name the space no longer has.
    spaceRefs.removeIf(id::equals);
    // Both list caches are emptied whole, since any cached list may hold this space or its
    // members.
    spaceLists.clear();
    cacheService.getSpaceIdentityListCache().clear();
  }

  private Space cleared(Space space) {
    clearSpaceCached(space.getId());
    return space;
  }
}
