// Stand-in for the platform's JCR AccessControlList: the owner of a node and the permissions given on it.
package org.welvelix.services.jcr.access;

import java.util.List;

public class AccessControlList {

  private final String                   owner;

  private final List<AccessControlEntry> permissionEntries;

  public AccessControlList(String owner, List<AccessControlEntry> permissionEntries) {
    this.owner = owner;
    this.permissionEntries = permissionEntries;
  }

  public String getOwner() {
    return owner;
  }

  public List<AccessControlEntry> getPermissionEntries() {
    return permissionEntries;
  }
}
