package org.welvelix.social.service.rest;

import io.melbetro.social.user.plugin.UserAclPlugin;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.welvelix.container.PortalContainer;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Helpers of the REST resources: answers in the format asked for, the identities of users.
 */
public class Util {

  /** The media type of each format a resource answers in, by its extension. */
  private static final Map<String, MediaType> FORMATS         = Map.of("json", MediaType.APPLICATION_JSON_TYPE);

  private Util() {
  }

  /**
   * @return the media type of the format ({@code json}), null for any other format
   */
  public static MediaType getMediaType(String format) {
    return format == null ? null : FORMATS.get(format);
  }

  /**
   * @param uriInfo the request, which the answer does not depend on
   * @return an answer of that status holding the entity, written in the media type
   */
  public static Response getResponse(Object entity, UriInfo uriInfo, MediaType mediaType, Response.Status status) {
    return Response.status(status).type(mediaType).entity(entity).build();
  }

  /**
   * @return the social identity of the user viewing, created at the first call
   */
  public static Identity getViewerIdentity(String viewerId) {
    return getIdentityManager().getOrCreateUserIdentity(viewerId);
  }

  /**
   * @return whether the user is an external user: one of the external users' group
   */
  public static boolean isExternal(String userId) {
    try {
      return getPortalContainer().getComponentInstanceOfType(OrganizationService.class)
                                 .getMembershipHandler()
                                 .findMembershipsByUser(userId)
                                 .stream()
                                 .map(Membership::getGroupId)
                                 .anyMatch(UserAclPlugin.EXTERNALS_GROUP::equals);
    } catch (Exception e) {
      throw new IllegalStateException("Can't read the groups of " + userId, e);
    }
  }

  public static IdentityManager getIdentityManager() {
    return getPortalContainer().getComponentInstanceOfType(IdentityManager.class);
  }

  public static PortalContainer getPortalContainer() {
    return PortalContainer.getInstance();
  }
}
