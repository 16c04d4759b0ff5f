/*
 * Runs as a product upgrade in three steps: collect the users hiding any profile property, reindex
 * their profiles, then collect the disabled users and unindex each one still disabled. The two
 * selections and the unindexing each go through inRequest. The reindex calls between them run
 * outside any such request. Each selection gathers every id into a list before any index call is
 * made.
 */
package io.melbetro.social.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.upgrade.UpgradeProductPlugin;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

/**
 * Brings the profile index in line with what users may see: reindexes the users hiding property
 * values, then unindexes the disabled users. Users are read 200 at a time; each step runs in one
 * request of the container.
 */
public class ProfileIndexVisibilityUpgradePlugin extends UpgradeProductPlugin {

  private static final Log             LOG        = ExoLogger.getLogger(ProfileIndexVisibilityUpgradePlugin.class);

  private static final int             BATCH_SIZE = 200;

  private final ProfilePropertyService profilePropertyService;

  private final IndexingService        indexingService;

  private final IdentityDAO            identityDAO;

  public ProfileIndexVisibilityUpgradePlugin(InitParams initParams,
                                             SettingService settingService,
                                             ProfilePropertyService profilePropertyService,
                                             IndexingService indexingService,
                                             IdentityDAO identityDAO) {
    super(settingService, initParams);
    this.profilePropertyService = profilePropertyService;
    this.indexingService = indexingService;
    this.identityDAO = identityDAO;
  }

  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    List<Long> hidingUsers = selectUsersHidingValues();
    // One reindex call is made per collected id. An exception from any call stops the upgrade
    // before the disabled profiles are handled.
    hidingUsers.forEach(id -> indexingService.reindex("profile", String.valueOf(id)));
    // The disabled ids are read first, then unindexed in a separate request that checks each
    // identity again.
    int unindexed = unindexDisabledProfiles(selectDisabledUsers());
    LOG.info("{} profiles hiding values reindexed, {} disabled profiles unindexed", hidingUsers.size(), unindexed);
  }

  public List<Long> selectUsersHidingValues() {
    return inRequest(this::doSelectUsersHidingValues);
  }

  public List<Long> selectDisabledUsers() {
    return inRequest(this::doSelectDisabledUsers);
  }

  public int unindexDisabledProfiles(List<Long> identityIds) {
    return inRequest(() -> doUnindexDisabledProfiles(identityIds));
  }

  List<Long> doSelectUsersHidingValues() {
    // A user is kept when getHiddenProfilePropertyIds returns any id, so hiding a single property
    // is enough.
    return collectUserIds(afterId -> identityDAO.getIdsByProviderAfterId(Identity.USER_PROVIDER, afterId, BATCH_SIZE),
                          id -> !profilePropertyService.getHiddenProfilePropertyIds(id).isEmpty());
  }

  List<Long> doSelectDisabledUsers() {
    // Every id on the disabled pages is kept. The check that each one is still disabled comes
    // later, in doUnindexDisabledProfiles.
    return collectUserIds(afterId -> identityDAO.getDisabledIdsByProviderAfterId(Identity.USER_PROVIDER, afterId, BATCH_SIZE),
                          id -> true);
  }

  /**
   * Reads the pages of ids after each other, until a short page.
   *
   * @param pageAfter the page of ids after an id
   * @param keep      whether an id is kept
   */
  private static List<Long> collectUserIds(LongFunction<List<Long>> pageAfter, LongPredicate keep) {
    List<Long> ids = new ArrayList<>();
    long afterId = 0;
    List<Long> page;
    // The do-while always reads at least one page. A full page of 200 asks for another, and a
    // shorter page ends the loop. With 450 ids the pages hold 200, 200 and 50. With exactly 400
    // ids, a third, empty page is read.
    do {
      page = pageAfter.apply(afterId);
      page.stream().filter(keep::test).forEach(ids::add);
      afterId = page.isEmpty() ? afterId : page.getLast();
    } while (page.size() == BATCH_SIZE);
    return ids;
  }

  /**
   * Unindexes the users still disabled; a user whose state can't be read stays indexed.
   *
   * @return the number of profiles unindexed
   */
  int doUnindexDisabledProfiles(List<Long> identityIds) {
    int unindexed = 0;
    for (Long id : identityIds) {
      try {
        IdentityEntity identity = identityDAO.find(id);
        // A missing identity, or one that is enabled again since the selection, stays indexed and
        // is not counted.
        if (identity != null && !identity.isEnabled()) {
          indexingService.unindex("profile", String.valueOf(id));
          unindexed++;
        }
      } catch (RuntimeException e) {
        LOG.warn("The state of the identity {} can't be read, its profile stays indexed", id, e);
      }
    }
    return unindexed;
  }

  /**
   * RequestLifeCycle.end runs in finally, so the request is closed even when the work throws. The
   * exception still reaches the caller.
   */
  private static <T> T inRequest(Supplier<T> work) {
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    RequestLifeCycle.begin(container);
    try {
      return work.get();
    } finally {
      RequestLifeCycle.end();
    }
  }
}
