/*
 * Integration test that boots SpaceSecurityServiceImpl with the real template service and storage
 * over an embedded HSQL database and Spring caching. Space storage, space service, the ACL and
 * other platform services are Spring-level Mockito beans. User "mary" belongs only to the
 * delegates group, is not an administrator and holds no membership in space 7. A template whose
 * admin permissions name that group is therefore her only way to gain rights. Each test saves a
 * template row, loads it into the cache through SpaceTemplateStorage, changes the row through the
 * DAO, and checks that the cached read keeps the old data while the security service follows the
 * saved row.
 */
package io.melbetro.social.space.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.template.dao.SpaceTemplateDAO;
import io.melbetro.social.space.template.entity.SpaceTemplateEntity;
import io.melbetro.social.space.template.service.SpaceTemplateService;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;
import io.melbetro.social.translation.service.TranslationService;

import jakarta.persistence.EntityManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.portal.mop.service.NavigationService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The context holds only the listed classes plus the nested JPA configuration, so other
 * collaborators must come from the mock beans below.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {
    SpaceSecurityServiceImpl.class,
    SpaceTemplateService.class,
    SpaceTemplateStorage.class,
    SpaceSecurityServiceTemplateAdministrationTest.JpaConfiguration.class
})
public class SpaceSecurityServiceTemplateAdministrationTest {

  private static final String    USER            = "mary";

  private static final String    DELEGATES_GROUP = "/platform/delegates";

  private static final long      SPACE_ID        = 7l;

  // Each @MockitoBean puts a Mockito mock into the Spring context under its type; only the space
  // storage and the ACL are stubbed in this class.
  @MockitoBean
  private SpaceStorage           spaceStorage;

  @MockitoBean
  private SpaceService           spaceService;

  @MockitoBean
  private UserACL                userAcl;

  @MockitoBean
  private TranslationService     translationService;

  @MockitoBean
  private AttachmentService      attachmentService;

  @MockitoBean
  private UserPortalConfigService userPortalConfigService;

  @MockitoBean
  private LayoutService          layoutService;

  @MockitoBean
  private NavigationService      navigationService;

  @MockitoBean
  private ListenerService        listenerService;

  @MockitoBean
  private OrganizationService    organizationService;

  @MockitoBean
  private LocaleConfigService    localeConfigService;

  @Autowired
  private SpaceSecurityService   spaceSecurityService;

  @Autowired
  private SpaceTemplateStorage   spaceTemplateStorage;

  @Autowired
  private SpaceTemplateDAO       spaceTemplateDAO;

  @Before
  public void setUp() throws Exception {
    // One membership entry, in the delegates group, is the identity's sole link to any permission.
    Identity identity = new Identity(USER, List.of(new MembershipEntry(DELEGATES_GROUP)));
    when(userAcl.getUserIdentity(USER)).thenReturn(identity);
    // Not an administrator, so administrator rights cannot explain a positive answer.
    when(userAcl.isAdministrator(identity)).thenReturn(false);

    // Space 7 has limit access management on; the settings passed to canManageDocumentsAccess come
    // from this map.
    when(spaceStorage.getSpaceExtendedProperties(SPACE_ID))
                                                           .thenReturn(Map.of("melbetro.documents.limitAccessManagement",
                                                                              "true"));
    // The user has no membership in the space, so the template delegation is
    // the only way for the user to be allowed.
    when(spaceStorage.getMemberStatuses(SPACE_ID, USER)).thenReturn(Set.of());
  }

  @Test
  public void testDelegatedAdministratorsReadFromTheCommittedRow() throws Exception {
    // The template is enabled and names the delegates group, so the first check is expected to
    // grant rights.
    SpaceTemplateEntity template = createTemplate(List.of(DELEGATES_GROUP), new HashMap<>());
    Space space = space(template.getId());
    SpaceSecuritySettings settings = spaceSecurityService.getSettings(SPACE_ID);
    assertTrue(spaceSecurityService.canManageDocumentsAccess(space, settings, USER));

    // The first storage read fills the cache with the delegates group.
    assertEquals(List.of(DELEGATES_GROUP), spaceTemplateStorage.getSpaceTemplate(template.getId()).getAdminPermissions());
    // The cached template keeps the old permissions, while the rights checks
    // follow the saved row.
    template.setAdminPermissions(List.of("/platform/others"));
    // The row now names another group, but the save goes through the DAO and does not touch the
    // template cache.
    spaceTemplateDAO.save(template);
    // The cached copy still shows the old group, which proves the cache was not refreshed.
    assertEquals(List.of(DELEGATES_GROUP), spaceTemplateStorage.getSpaceTemplate(template.getId()).getAdminPermissions());
    // Both checks answer false, so they read the saved row and not the cached template.
    assertFalse(spaceSecurityService.canManageDocumentsAccess(space, settings, USER));
    assertFalse(spaceSecurityService.canManageSpace(space, USER));
  }

  @Test
  public void testDeletedTemplateHasNoDelegatedAdministrator() throws Exception {
    SpaceTemplateEntity template = createTemplate(List.of(DELEGATES_GROUP), new HashMap<>());
    Space space = space(template.getId());
    // Put the template in the cache before it is deleted.
    spaceTemplateStorage.getSpaceTemplate(template.getId());

    // Only the row is marked deleted; the cached copy loaded above still shows it active.
    template.setDeleted(true);
    spaceTemplateDAO.save(template);

    // A deleted template grants no delegation, even though the group still matches.
    assertFalse(spaceSecurityService.canManageSpace(space, USER));
  }

  @Test
  public void testTemplateSettingsReadFromTheCommittedRow() throws Exception {
    Map<String, String> properties = new HashMap<>();
    properties.put("melbetro.space.externalMembersAllowed", "true");
    SpaceTemplateEntity template = createTemplate(List.of(), properties);
    // Fills the cache while the row still says "true".
    spaceTemplateStorage.getSpaceTemplate(template.getId());

    // Reads "true" from the row as a Boolean setting.
    assertTrue(spaceSecurityService.getTemplateSettings(template.getId()).getExternalMembersAllowed());

    properties = new HashMap<>();
    properties.put("melbetro.space.externalMembersAllowed", "false");
    template.setExtendedProperties(properties);
    // The DAO save changes the row while the cached template keeps the earlier map.
    spaceTemplateDAO.save(template);

    // The cached template keeps the old value, the settings follow the saved row.
    assertEquals("true",
                 spaceTemplateStorage.getSpaceTemplate(template.getId()).getExtendedProperties()
                                     .get("melbetro.space.externalMembersAllowed"));
    // The settings report false, so getTemplateSettings follows the row and ignores the cached
    // "true".
    assertFalse(spaceSecurityService.getTemplateSettings(template.getId()).getExternalMembersAllowed());
  }

  // Creates an enabled template through the DAO and returns the saved entity, whose generated id
  // the tests use.
  private SpaceTemplateEntity createTemplate(List<String> adminPermissions, Map<String, String> extendedProperties) {
    SpaceTemplateEntity template = new SpaceTemplateEntity();
    template.setEnabled(true);
    template.setAdminPermissions(adminPermissions);
    template.setExtendedProperties(extendedProperties);
    return spaceTemplateDAO.save(template);
  }

  // Links space 7 to the template only through templateId; spaceService is never asked for this
  // space.
  private Space space(long templateId) {
    Space space = new Space();
    space.setId(SPACE_ID);
    space.setTemplateId(templateId);
    return space;
  }

  // Embedded database for the space templates, with the template caches.
  @Configuration
  @EnableCaching
  @EnableTransactionManagement
  @EnableJpaRepositories(basePackageClasses = SpaceTemplateDAO.class)
  static class JpaConfiguration {

    /**
     * A named in-memory HSQL database for the template tables only.
     */
    @Bean
    DataSource dataSource() {
      return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.HSQL)
                                          .setName("space-security-template")
                                          .build();
    }

    /**
     * Maps the entities in the template entity package; "create-drop" builds their schema at
     * start-up and drops it when the context closes.
     */
    @Bean
    LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
      LocalContainerEntityManagerFactoryBean entityManagerFactory = new LocalContainerEntityManagerFactoryBean();
      entityManagerFactory.setDataSource(dataSource);
      entityManagerFactory.setPackagesToScan(SpaceTemplateEntity.class.getPackageName());
      entityManagerFactory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
      entityManagerFactory.setJpaPropertyMap(Map.of("hibernate.hbm2ddl.auto", "create-drop"));
      return entityManagerFactory;
    }

    @Bean
    PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
      return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    CacheManager cacheManager() {
      // With fixed names, this manager holds only these two template caches and creates no others
      // on demand.
      return new ConcurrentMapCacheManager("social.spaceTemplates", "social.enabledSpaceTemplates");
    }

  }

}
