// Stand-in for the portal's UserRegistrationType: whether anyone may register, or only invited users.
package io.melbetro.portal.security.constant;

public enum UserRegistrationType {
  OPEN, RESTRICTED
}
