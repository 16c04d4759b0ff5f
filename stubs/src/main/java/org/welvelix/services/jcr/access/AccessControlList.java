// Stand-in for the platform's JCR AccessControlList: the owner of a node.
package org.welvelix.services.jcr.access;

public class AccessControlList {

  private final String owner;

  public AccessControlList(String owner) {
    this.owner = owner;
  }

  public String getOwner() {
    return owner;
  }
}
