// Stand-in for the platform's UserACL: the identities of signed-in users, the administrators' group, memberships and the rights on pages and sites.
package org.welvelix.portal.config;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.springframework.stereotype.Component;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.services.security.MembershipEntry;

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
    return isMemberOf(identity, ADMIN_GROUP);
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

  /** The membership type that lets its holders manage a group. */
  public String getAdminMSType() {
    return "manager";
  }

  /**
   * @param expression a membership expression, {@code type:/group} or a bare {@code /group} (any type)
   * @return whether the identity holds a membership of that type, or {@code *}, in that group
   */
  public boolean isMemberOf(Identity identity, String expression) {
    if (identity == null || expression == null) {
      return false;
    }
    int separator = expression.indexOf(':');
    String type = separator < 0 ? MembershipEntry.ANY_TYPE : expression.substring(0, separator);
    String group = expression.substring(separator + 1);
    return identity.getMemberships()
                   .stream()
                   .anyMatch(entry -> entry.getGroup().equals(group)
                       && (MembershipEntry.ANY_TYPE.equals(type) || MembershipEntry.ANY_TYPE.equals(entry.getMembershipType())
                           || type.equals(entry.getMembershipType())));
  }

  /** Administrators, and the members named by the page's edit permission, may edit it. */
  public boolean hasEditPermission(Page page, Identity identity) {
    return isAdministrator(identity) || hasPermission(identity, page.getEditPermission());
  }

  /** Administrators, and the members named by the site's edit permission, may edit it. */
  public boolean hasEditPermission(PortalConfig site, Identity identity) {
    return isAdministrator(identity) || hasPermission(identity, site.getEditPermission());
  }

  /** Administrators, and the members named by one of the page's access permissions, may view it. */
  public boolean hasAccessPermission(Page page, Identity identity) {
    return isAdministrator(identity) || hasAnyPermission(identity, page.getAccessPermissions());
  }

  /** Administrators, and the members named by one of the site's access permissions, may view it. */
  public boolean hasAccessPermission(PortalConfig site, Identity identity) {
    return isAdministrator(identity) || hasAnyPermission(identity, site.getAccessPermissions());
  }

  private boolean hasAnyPermission(Identity identity, String[] expressions) {
    return expressions != null && Arrays.stream(expressions).anyMatch(expression -> hasPermission(identity, expression));
  }

  // "Everyone" grants anyone, another expression its members; none grants nobody
  private boolean hasPermission(Identity identity, String expression) {
    return identity != null && ("Everyone".equals(expression) || isMemberOf(identity, expression));
  }
}
