package org.welvelix.social.core.jpa.test;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

import io.melbetro.social.SocialApplication;
import junit.framework.TestCase;

/**
 * Base of the kernel tests: the program's own wiring, started once for all of them on an in-memory
 * database of its own. Each test runs in a request of the program's container, on the test thread.
 */
public abstract class AbstractCoreTest extends TestCase {

  private static ConfigurableApplicationContext context;

  protected IdentityManager                     identityManager;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    ExoContainerContext.setCurrentContainer(getContainer());
    RequestLifeCycle.begin(getContainer());
    identityManager = getService(IdentityManager.class);
  }

  @Override
  protected void tearDown() throws Exception {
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

  protected Identity createIdentity(String userName) {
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
