package org.welvelix.wcm.ext.component.activity.listener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.organization.Membership;

/**
 * Helpers of the document activities: who reads a document, from the permissions given on it.
 */
public class Utils {

  /** Separates the documents' identifiers (and workspaces) in an activity's template parameters. */
  public static final String SEPARATOR = "|@|";

  private Utils() {
  }

  /**
   * @return the identities that a permission names for these memberships: {@code type:group}, and
   *         {@code *:group} for any type
   */
  public static Set<String> identitiesOf(Collection<Membership> memberships) {
    Set<String> identities = new HashSet<>();
    for (Membership membership : memberships) {
      identities.add(membership.getMembershipType() + ":" + membership.getGroupId());
      identities.add("*:" + membership.getGroupId());
    }
    return identities;
  }

  /** @return whether the access control list lets one of these identities read */
  public static boolean readableBy(AccessControlList acl, Set<String> identities) {
    return acl.getPermissionEntries()
              .stream()
              .anyMatch(entry -> PermissionType.READ.equals(entry.getPermission()) && identities.contains(entry.getIdentity()));
  }
}
