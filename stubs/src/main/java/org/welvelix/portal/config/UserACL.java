// Stand-in for the platform's UserACL: the identities of signed-in users and the administrators' group.
package org.welvelix.portal.config;

import org.springframework.stereotype.Component;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;

@Component
public class UserACL {

  private static final String ADMIN_GROUP = "/platform/administrators";

  private final IdentityRegistry identityRegistry;

  public UserACL(IdentityRegistry identityRegistry) {
    this.identityRegistry = identityRegistry;
  }

  /** The identity of a signed-in user, null if unknown. */
  public Identity getUserIdentity(String userName) {
    return identityRegistry.getIdentity(userName);
  }

  public boolean isAdministrator(Identity identity) {
    return identity != null && identity.getGroups().contains(ADMIN_GROUP);
  }
}
