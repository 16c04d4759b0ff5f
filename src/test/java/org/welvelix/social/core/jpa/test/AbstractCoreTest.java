package org.welvelix.social.core.jpa.test;

import java.util.List;

import jakarta.persistence.EntityManager;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.core.storage.cache.CachedSpaceStorage;

import io.melbetro.social.SocialApplication;
import junit.framework.TestCase;

/**
 * Base of the kernel tests: the program's own wiring, started once for all of them on an in-memory
 * database of its own. Each test runs in a request of the program's container, on the test thread;
 * the spaces it leaves are deleted after it.
 */
public abstract class AbstractCoreTest extends TestCase {

  private static ConfigurableApplicationContext context;

  protected IdentityManager                     identityManager;

  protected SpaceService                        spaceService;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    ExoContainerContext.setCurrentContainer(getContainer());
    RequestLifeCycle.begin(getContainer());
    identityManager = getService(IdentityManager.class);
    spaceService = getService(SpaceService.class);
  }

  @Override
  protected void tearDown() throws Exception {
    restartTransaction();
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    entityManager.getTransaction().begin();
    List<SpaceEntity> spaces = entityManager.createQuery("SELECT sp FROM SocSpaceEntity sp", SpaceEntity.class).getResultList();
    spaces.forEach(entityManager::remove);
    entityManager.getTransaction().commit();
    spaces.forEach(space -> getService(CachedSpaceStorage.class).clearSpaceCached(String.valueOf(space.getId())));
    RequestLifeCycle.end();
    ExoContainerContext.setCurrentContainer(null);
    super.tearDown();
  }

  protected ExoContainer getContainer() {
    return context().getBean(PortalContainer.class);
  }

  protected <T> T getService(Class<T> type) {
    return getContainer().getComponentInstanceOfType(type);
  }

  /** Commits the test's transaction and goes on with a fresh persistence context. */
  protected void restartTransaction() {
    RequestLifeCycle.end();
    RequestLifeCycle.begin(getContainer());
  }

  /**
   * Signs the user in, with the groups the organization directory gives, and creates the user's
   * identity.
   */
  protected Identity createIdentity(String userName) {
    List<MembershipEntry> memberships;
    try {
      memberships = getService(OrganizationService.class).getMembershipHandler()
                                                         .findMembershipsByUser(userName)
                                                         .stream()
                                                         .map(membership -> new MembershipEntry(membership.getGroupId(),
                                                                                                membership.getMembershipType()))
                                                         .toList();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    getService(IdentityRegistry.class).register(new org.welvelix.services.security.Identity(userName, memberships));
    return identityManager.getOrCreateUserIdentity(userName);
  }

  /**
   * The stand-in organization directory holds only its seeded users: a new user has no group.
   */
  protected Identity createUserAndIdentity(String userName) {
    return createIdentity(userName);
  }

  private static synchronized ConfigurableApplicationContext context() {
    if (context == null) {
      context = new SpringApplicationBuilder(SocialApplication.class).run("--server.port=0");
    }
    return context;
  }
}
