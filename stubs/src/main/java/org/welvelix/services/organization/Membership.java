// Stand-in for the platform's Membership: a user's membership of one group, with its type.
package org.welvelix.services.organization;

public interface Membership {

  String getGroupId();

  String getMembershipType();

  /** @return {@code type:user:group} */
  String getId();
}
