// Stand-in for the platform's JCR AccessControlEntry: one permission given to one identity (a user name, or membershipType:group).
package org.welvelix.services.jcr.access;

public class AccessControlEntry {

  private final String identity;

  private final String permission;

  public AccessControlEntry(String identity, String permission) {
    this.identity = identity;
    this.permission = permission;
  }

  public String getIdentity() {
    return identity;
  }

  public String getPermission() {
    return permission;
  }

  @Override
  public String toString() {
    return identity + " " + permission;
  }
}
