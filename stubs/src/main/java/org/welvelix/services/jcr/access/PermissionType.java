// Stand-in for the platform's JCR PermissionType: the names of the permissions given on nodes.
package org.welvelix.services.jcr.access;

public final class PermissionType {

  public static final String READ = "read";

  private PermissionType() {
  }
}
