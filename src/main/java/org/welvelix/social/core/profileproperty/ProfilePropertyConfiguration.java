/*
 * Declares the profile property service as a Spring bean and wires the listener that reindexes a
 * property's holders. The service is built with empty init parameters, and its stop method runs
 * when the context closes. The listener is named after the event the service broadcasts when a
 * setting changes. It is registered with the listener service as the bean is created, so it is in
 * place before any update broadcasts.
 */
package org.welvelix.social.core.profileproperty;

import io.melbetro.social.translation.service.TranslationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.listeners.ProfilePropertySettingOptionTranslationListener;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * The kernel components of the profile properties: the service, and its listener reindexing the
 * holders of a property, added to the listener service under its event.
 */
@Configuration
public class ProfilePropertyConfiguration {

  /**
   * stop sets the service's stopped flag and shuts its worker thread down, so no holder page is
   * read once the context closes.
   */
  @Bean(destroyMethod = "stop")
  public ProfilePropertyServiceImpl profilePropertyService(ProfileSettingStorage storage,
                                                           SettingService settingService,
                                                           IndexingService indexingService,
                                                           ListenerService listenerService,
                                                           TranslationService translationService,
                                                           IdentityDAO identityDAO) {
    // An empty InitParams is passed because the constructor reads none of it.
    return new ProfilePropertyServiceImpl(new InitParams(),
                                          storage,
                                          settingService,
                                          indexingService,
                                          listenerService,
                                          translationService,
                                          identityDAO);
  }

  @Bean
  public ProfilePropertySettingOptionTranslationListener profilePropertySettingOptionTranslationListener(ProfilePropertyService profilePropertyService,
                                                                                                         ListenerService listenerService) {
    // The listener receives the service through its interface type, which this context resolves to
    // the bean above.
    ProfilePropertySettingOptionTranslationListener listener = new ProfilePropertySettingOptionTranslationListener(profilePropertyService);
    // The name ties the listener to PROPERTY_OPTIONS_UPDATED, the event that updatePropertySetting
    // broadcasts with the saved setting.
    listener.setName(ProfilePropertyServiceImpl.PROPERTY_OPTIONS_UPDATED);
    listenerService.addListener(listener);
    return listener;
  }
}
