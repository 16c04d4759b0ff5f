/*
 * Tests the space-access portlet controller by invoking its actions through the generated
 * Controller_ descriptor, with a mocked SpaceService and the current user set through
 * ConversationState. John is not invited to a space that uses VALIDATION registration, so accept,
 * refuse and join must never add him or mark the space ignored for him. Mary is invited: accept
 * adds her and refuse marks the space ignored for her. The view that accept dispatches to then
 * renders the space access page.
 */
package org.welvelix.social.portlet.spaceaccess;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

import juzu.impl.plugin.template.TemplateService;
import juzu.request.Phase;

/**
 * The actions run through the descriptor, as the portlet container runs them, then the view they
 * name.
 */
public class ControllerTest {

  private final SpaceService spaceService = mock(SpaceService.class);

  private final Controller   controller   = new Controller(spaceService, new TemplateService());

  @After
  public void tearDown() {
    // The conversation state is set for the thread, so it is cleared to keep the user from leaking
    // into the next test.
    ConversationState.setCurrent(null);
  }

  @Test
  public void onlyAnInvitedUserAcceptsOrRefusesAndOnlyAnOpenSpaceIsJoined() throws Exception {
    Space space = new Space();
    space.setId("7");
    // VALIDATION and not OPEN, so join must leave john out as well.
    space.setRegistration(Space.VALIDATION);
    space.setInvitedUsers(new String[] { "mary" });
    when(spaceService.getSpaceByPrettyName("team")).thenReturn(space);

    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    run("Controller.accept");
    run("Controller.refuse");
    run("Controller.join");
    verify(spaceService, never()).addMember(space, "john");
    verify(spaceService, never()).setIgnored("7", "john");

    ConversationState.setCurrent(new ConversationState(new Identity("mary")));
    Phase.Dispatch view = run("Controller.accept");
    verify(spaceService).addMember(space, "mary");
    run("Controller.refuse");
    verify(spaceService).setIgnored("7", "mary");
    // Invoking the dispatched view's handler with its values renders the page; only the
    // uiSpaceAccess marker is checked.
    assertTrue(((String) view.getHandler().invoke(controller, view.getValues())).contains("uiSpaceAccess"));
  }

  private Phase.Dispatch run(String handle) throws Exception {
    // Every action gets the pretty name "team", which the mock maps to the space.
    return (Phase.Dispatch) Controller_.DESCRIPTOR.getHandler(handle).invoke(controller, Map.of("spacePrettyName", "team"));
  }
}
