/*
 * Each test builds a context through newContext, which returns it still unrefreshed so plugin
 * beans can be added first; refresh() then creates the service, and the assertions read what it
 * collected from the lookups by kind and group.
 */
package io.melbetro.social.core.identity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Verifies how {@link AccountKindService} is assembled by the Spring
 * container: it collects every {@link AccountKindPlugin} bean found in the
 * context, and is built with no plugin when none is present.
 */
public class AccountKindServiceSpringTest {

  @Test
  public void testThePluginBeansAreCollected() {
    AccountKindPlugin bot = plugin("bot", "/platform/bots");
    AccountKindPlugin drone = plugin("drone", "/platform/drones");

    try (AnnotationConfigApplicationContext context = newContext()) {
      // Both plugins are registered before refresh() so they already exist as beans when the
      // service is instantiated.
      context.registerBean("botAccountKindPlugin", AccountKindPlugin.class, () -> bot);
      context.registerBean("droneAccountKindPlugin", AccountKindPlugin.class, () -> drone);
      context.refresh();

      AccountKindService service = context.getBean(AccountKindService.class);

      // Two plugins were registered, so the size is 2; assertSame proves the lookups return the
      // exact mock instances, not copies.
      assertEquals(2, service.getPlugins().size());
      assertSame(bot, service.getPluginByKind("bot"));
      assertSame(drone, service.getPluginByGroup("/platform/drones"));
    }
  }

  @Test
  public void testNoPluginBeanBuildsTheServiceWithNoPlugin() {
    try (AnnotationConfigApplicationContext context = newContext()) {
      // No plugin bean is registered, yet refresh must still succeed and give the service an empty
      // plugin collection.
      context.refresh();

      assertTrue(context.getBean(AccountKindService.class).getPlugins().isEmpty());
    }
  }

  @Test
  public void testTheServiceIsAServiceBean() {
    // Only the annotation on the class is checked; no context is started.
    assertTrue(AccountKindService.class.isAnnotationPresent(Service.class));
  }

  /**
   * Mocked OrganizationService and UserACL beans are registered so the context can supply them
   * while creating the service.
   */
  private AnnotationConfigApplicationContext newContext() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(OrganizationService.class, () -> mock(OrganizationService.class));
    context.registerBean(UserACL.class, () -> mock(UserACL.class));
    context.register(AccountKindService.class);
    return context;
  }

  /**
   * Only getKind and getGroupId are stubbed; every other plugin method keeps Mockito's default
   * answers.
   */
  private AccountKindPlugin plugin(String kind, String groupId) {
    AccountKindPlugin plugin = mock(AccountKindPlugin.class);
    when(plugin.getKind()).thenReturn(kind);
    when(plugin.getGroupId()).thenReturn(groupId);
    return plugin;
  }

}
