package org.welvelix.social.portlet.spaceaccess;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

import juzu.Action;
import juzu.View;
import juzu.impl.plugin.template.TemplateService;
import juzu.request.Phase;
import juzu.template.Template;

/**
 * The space access portlet, on the page shown to a user who may not open a space: there the user
 * joins an open space, asks to join a space that validates requests, or accepts or refuses an
 * invitation. The page's script names the space, by its pretty name, to each action; an action
 * that the space's registration or the user's invitation does not allow changes nothing. After an
 * action, the page is shown again.
 */
public class Controller {

  private final SpaceService spaceService;

  private final Template     index;

  public Controller(SpaceService spaceService, TemplateService templateService) {
    this.spaceService = spaceService;
    this.index = new Template(templateService, "/org/welvelix/social/portlet/spaceaccess/templates/index.gtmpl");
  }

  @View
  public String index() throws IOException {
    return index.with().render();
  }

  /** Asks to join a space whose registration needs a manager's validation. */
  @Action
  public Phase.View.Dispatch requestToJoin(String spacePrettyName) {
    Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
    if (space != null && Space.VALIDATION.equals(space.getRegistration())) {
      spaceService.addPendingUser(space, currentUser());
    }
    return Controller_.index();
  }

  /** Joins an open space. */
  @Action
  public Phase.View.Dispatch join(String spacePrettyName) {
    Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
    if (space != null && Space.OPEN.equals(space.getRegistration())) {
      spaceService.addMember(space, currentUser());
    }
    return Controller_.index();
  }

  /** Accepts the user's invitation to a space: the user becomes a member. */
  @Action
  public Phase.View.Dispatch accept(String spacePrettyName) {
    Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
    if (isInvited(space)) {
      spaceService.addMember(space, currentUser());
    }
    return Controller_.index();
  }

  /** Refuses the user's invitation to a space: the invitation is dropped for good. */
  @Action
  public Phase.View.Dispatch refuse(String spacePrettyName) {
    Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
    if (isInvited(space)) {
      spaceService.setIgnored(space.getId(), currentUser());
    }
    return Controller_.index();
  }

  private boolean isInvited(Space space) {
    return space != null && ArrayUtils.contains(space.getInvitedUsers(), currentUser());
  }

  private String currentUser() {
    return ConversationState.getCurrent().getIdentity().getUserId();
  }
}
