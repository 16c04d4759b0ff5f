/*
 * Builds the two profile search components as Spring beans and gives each its settings as an
 * InitParams. The indexing connector gets the alias and the name of the index it writes to, and is
 * registered with the indexing service before it is returned. The search connector gets only the
 * alias, which it reads as its index. Both beans use the same alias constant, so searches go
 * through the alias and never name the current index directly.
 */
package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

/**
 * The kernel components of the profile search: the indexing connector, added to the indexing
 * service, writes to the index {@value #CURRENT_INDEX}, which the search connector reads through the
 * alias {@value #INDEX_ALIAS}.
 */
@Configuration
public class ProfileSearchConfiguration {

  /**
   * Used by both beans: the indexing connector gets it as index_alias and the search connector as
   * index, so the two must share this value.
   */
  private static final String INDEX_ALIAS   = "profile_alias";

  /**
   * Only the indexing connector receives this name, as index_current.
   */
  private static final String CURRENT_INDEX = "profile_v1";

  @Bean
  public ProfileIndexingServiceConnector profileIndexingServiceConnector(IdentityManager identityManager,
                                                                         IdentityDAO identityDAO,
                                                                         ConnectionDAO connectionDAO,
                                                                         ProfilePropertyService profilePropertyService,
                                                                         TranslationService translationService,
                                                                         UserACL userACL,
                                                                         UserPermissionService userPermissionService,
                                                                         IndexingService indexingService) {
    // The pairs give index_alias=profile_alias and index_current=profile_v1. The identityDAO and
    // userACL are passed along, but the connector does not keep them.
    ProfileIndexingServiceConnector connector = new ProfileIndexingServiceConnector(constructorParams("index_alias",
                                                                                                      INDEX_ALIAS,
                                                                                                      "index_current",
                                                                                                      CURRENT_INDEX),
                                                                                    identityManager,
                                                                                    identityDAO,
                                                                                    connectionDAO,
                                                                                    profilePropertyService,
                                                                                    translationService,
                                                                                    userACL,
                                                                                    userPermissionService);
    // The connector is added to the indexing service once, when this bean is created and before it
    // is returned.
    indexingService.addConnector(connector);
    return connector;
  }

  @Bean
  public ProfileSearchConnector profileSearchConnector(ElasticSearchingClient client,
                                                       ProfilePropertyService profilePropertyService,
                                                       UserPermissionService userPermissionService) {
    return new ProfileSearchConnector(constructorParams("index", INDEX_ALIAS), client, profilePropertyService, userPermissionService);
  }

  /**
   * Reads the arguments as name, value pairs: each even position holds a name and the next
   * position its value. For example, ("index", "profile_alias") gives the single property
   * index=profile_alias. An odd count throws ArrayIndexOutOfBoundsException on the last name.
   */
  private static InitParams constructorParams(String... namesAndValues) {
    PropertiesParam properties = new PropertiesParam();
    // ProfileSearchConnector calls getPropertiesParam("constructor.params") to read its settings,
    // so this name must stay the same in both places.
    properties.setName("constructor.params");
    for (int i = 0; i < namesAndValues.length; i += 2) {
      properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
    }
    InitParams initParams = new InitParams();
    initParams.addParam(properties);
    return initParams;
  }
}
