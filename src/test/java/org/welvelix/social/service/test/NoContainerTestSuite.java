/*
 * Runs six container-free test classes as one JUnit suite and checks that none of them boots a
 * Kernel container. Before the classes run, the static topContainer field of ExoContainerContext
 * is read by reflection and kept; after they finish, it is read again and must hold the same
 * object, so the suite fails if any test replaced it.
 */
package org.welvelix.social.service.test;

import java.lang.reflect.Field;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.social.rest.api.EntityBuilderHiddenProfilePropertyTest;
import org.welvelix.social.rest.api.EntityBuilderMembershipStatusTest;
import org.welvelix.social.rest.api.EntityBuilderProfilePropertyListingTest;
import org.welvelix.social.rest.impl.space.SpaceRestFieldMatchesTest;
import org.welvelix.social.websocket.ActivityStreamWebSocketServiceTest;
import org.welvelix.social.websocket.listener.SpaceWebNotificationWebSocketServerListenerTest;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Suite of tests that run with no booted container. After the run, it checks
 * that the top container of {@link ExoContainerContext} was left unchanged,
 * i.e. that no test of the suite booted a Kernel container.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ EntityBuilderHiddenProfilePropertyTest.class,
    EntityBuilderProfilePropertyListingTest.class,
    EntityBuilderMembershipStatusTest.class,
    SpaceRestFieldMatchesTest.class,
    SpaceWebNotificationWebSocketServerListenerTest.class,
    ActivityStreamWebSocketServiceTest.class })
public class NoContainerTestSuite {

  // Compared by identity, so a null before and a null after also passes.
  private static ExoContainer topContainerBefore;

  @BeforeClass
  public static void setUp() throws Exception {
    topContainerBefore = getTopContainerField();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Assert.assertSame("A test of NoContainerTestSuite booted a Kernel container: stub its ExoContainerContext lookup",
                      topContainerBefore,
                      getTopContainerField());
  }

  // get takes null because the field is static; setAccessible lets reflection read it even if it
  // is not public, and getDeclaredField throws if the field is absent.
  private static ExoContainer getTopContainerField() throws Exception {
    Field topContainerField = ExoContainerContext.class.getDeclaredField("topContainer");
    topContainerField.setAccessible(true);
    return (ExoContainer) topContainerField.get(null);
  }

}
