// Stand-in for the platform's UserACL: the identities of signed-in users and the administrators' group.
package org.welvelix.portal.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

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

  /** The ACL plugins by object type: each tells from an object id and a user name whether the user may access the object. */
  private final Map<String, BiPredicate<String, String>> aclPlugins = new ConcurrentHashMap<>();

  public void addAclPlugin(String objectType, BiPredicate<String, String> hasAccessPermission) {
    aclPlugins.put(objectType, hasAccessPermission);
  }

  /**
   * @throws IllegalArgumentException when no ACL plugin handles the object type
   */
  public boolean hasAccessPermission(String objectType, String objectId, String username) {
    BiPredicate<String, String> aclPlugin = aclPlugins.get(objectType);
    if (aclPlugin == null) {
      throw new IllegalArgumentException(String.format("ACL Plugin of type '%s' doesn't exist", objectType));
    }
    return aclPlugin.test(objectId, username);
  }
}
