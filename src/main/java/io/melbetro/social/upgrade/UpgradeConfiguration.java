/*
 * Declares the two profile upgrade plug-ins as Spring beans. Each is built with a new InitParams
 * and the services it needs, all taken from the application context.
 */
package io.melbetro.social.upgrade;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

/**
 * The upgrade plug-ins of the social product, which the platform's upgrade service runs.
 */
@Configuration
public class UpgradeConfiguration {

  @Bean
  public HiddenPositionReindexUpgradePlugin hiddenPositionReindexUpgradePlugin(ProfilePropertyService profilePropertyService,
                                                                               IdentityDAO identityDAO,
                                                                               IdentityManager identityManager,
                                                                               IndexingService indexingService) {
    // This plug-in takes no SettingService, unlike the one below. It gets a new InitParams, and
    // identity lookups go through IdentityManager as well as IdentityDAO.
    return new HiddenPositionReindexUpgradePlugin(new InitParams(), profilePropertyService, identityDAO, identityManager, indexingService);
  }

  @Bean
  public ProfileIndexVisibilityUpgradePlugin profileIndexVisibilityUpgradePlugin(SettingService settingService,
                                                                                 ProfilePropertyService profilePropertyService,
                                                                                 IndexingService indexingService,
                                                                                 IdentityDAO identityDAO) {
    // The SettingService is passed only to the parent plug-in constructor; the plug-in itself
    // keeps no reference to it.
    return new ProfileIndexVisibilityUpgradePlugin(new InitParams(), settingService, profilePropertyService, indexingService, identityDAO);
  }
}
