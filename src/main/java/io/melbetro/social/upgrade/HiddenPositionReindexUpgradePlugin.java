/*
 * Runs as a product upgrade. It looks up the position property once, then walks the user identity
 * ids page by page, each page starting after the last id seen. For each id it first checks the
 * hidden property ids, so an identity is loaded only for a user who hides the position. Only an
 * identity that exists and is enabled is reindexed.
 */
package io.melbetro.social.upgrade;

import java.util.List;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.upgrade.UpgradeProductPlugin;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * Reindexes the enabled users who hide their position, so that the index stops offering it. The
 * users are read 250 at a time until an empty page. A failure aborts the upgrade, to be run again.
 */
public class HiddenPositionReindexUpgradePlugin extends UpgradeProductPlugin {

  private static final Log             LOG        = ExoLogger.getLogger(HiddenPositionReindexUpgradePlugin.class);

  private static final int             BATCH_SIZE = 250;

  private final ProfilePropertyService profilePropertyService;

  private final IdentityDAO            identityDAO;

  private final IdentityManager        identityManager;

  private final IndexingService        indexingService;

  public HiddenPositionReindexUpgradePlugin(InitParams initParams,
                                            ProfilePropertyService profilePropertyService,
                                            IdentityDAO identityDAO,
                                            IdentityManager identityManager,
                                            IndexingService indexingService) {
    super(initParams);
    this.profilePropertyService = profilePropertyService;
    this.identityDAO = identityDAO;
    this.identityManager = identityManager;
    this.indexingService = indexingService;
  }

  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    ProfilePropertySetting position = profilePropertyService.getProfileSettingByName("position");
    // Without a position property no profile can hide it, so the upgrade ends with nothing done
    // and no error raised.
    if (position == null) {
      LOG.info("No position property: no profile to reindex");
      return;
    }
    try {
      int reindexed = 0;
      long afterId = 0;
      List<Long> page;
      // The page is assigned inside the condition, so the loop stops on the first empty page. With
      // exactly 250 ids left, the last full page is followed by one more read that returns
      // nothing.
      while (!(page = identityDAO.getIdsByProviderAfterId(Identity.USER_PROVIDER, afterId, BATCH_SIZE)).isEmpty()) {
        for (Long id : page) {
          if (profilePropertyService.getHiddenProfilePropertyIds(id).contains(position.getId())) {
            Identity identity = identityManager.getIdentity(id.longValue());
            if (identity != null && identity.isEnable()) {
              indexingService.reindex("profile", String.valueOf(id));
              reindexed++;
            }
          }
        }
        // The next page asks for ids after the last id of this one.
        afterId = page.getLast();
      }
      LOG.info("{} profiles hiding their position reindexed", reindexed);
    } catch (RuntimeException e) {
      throw new IllegalStateException("The reindex of the profiles hiding their position failed", e);
    }
  }
}
