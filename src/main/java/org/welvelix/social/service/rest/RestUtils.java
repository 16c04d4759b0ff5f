package org.welvelix.social.service.rest;

import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.IdentityConstants;
import org.welvelix.social.core.identity.model.Identity;

/**
 * The user of the current REST request.
 */
public class RestUtils {

  private RestUtils() {
  }

  /**
   * @return the signed-in user of the request's conversation; null for an anonymous request or
   *         without a conversation
   */
  public static String getCurrentUser() {
    ConversationState state = ConversationState.getCurrent();
    String user = state == null ? null : state.getIdentity().getUserId();
    return IdentityConstants.ANONIM.equals(user) ? null : user;
  }

  /**
   * @return the social identity of the signed-in user, null without one
   */
  public static Identity getCurrentIdentity() {
    String user = getCurrentUser();
    return user == null ? null : Util.getViewerIdentity(user);
  }
}
