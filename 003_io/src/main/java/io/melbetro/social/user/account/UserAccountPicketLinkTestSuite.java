package io.melbetro.social.user.account;

import io.melbetro.social.core.profileproperty.service.ProfileFormFieldServicePicketLinkTest;

import org.welvelix.component.test.KernelBootstrap;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Both PicketLink tests share the one kernel booted here.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
  UserAccountServiceImplPicketLinkTest.class,
    ProfileFormFieldServicePicketLinkTest.class
})
public class UserAccountPicketLinkTestSuite
{

   private static KernelBootstrap bootstrap;

   @BeforeClass
   public static void setUp() throws Exception
   {
      // Stop any existing PortalContainer and reset the current container
      // before booting the kernel for this suite
      if (PortalContainer.getInstanceIfPresent() != null)
      {
         PortalContainer.getInstance().stop();
         ExoContainerContext.setCurrentContainer(null);
      }
      bootstrap = new KernelBootstrap(Thread.currentThread().getContextClassLoader());

      // Only this test class's configuration is registered, and the profile form field test runs
      // on it too.
      bootstrap.addConfiguration(UserAccountServiceImplPicketLinkTest.class);

      bootstrap.boot();
   }

   @AfterClass
   public static void tearDown()
   {
      // Still null when setUp threw before the bootstrap was created.
      if (bootstrap != null)
      {
         bootstrap.dispose();
      }
      bootstrap = null;
   }
}
