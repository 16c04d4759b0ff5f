// Stand-in for the platform's IdentityConstants: the user id of anonymous requests.
package org.welvelix.services.security;

public final class IdentityConstants {

  public static final String ANONIM = "__anonim";

  private IdentityConstants() {
  }
}
