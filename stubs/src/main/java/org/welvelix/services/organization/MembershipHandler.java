// Stand-in for the platform's MembershipHandler of the organization directory.
package org.welvelix.services.organization;

import java.util.Collection;

public interface MembershipHandler {

  Collection<Membership> findMembershipsByUser(String userName) throws Exception;

  void linkMembership(User user, Group group, MembershipType type, boolean broadcast) throws Exception;

  Collection<Membership> findMembershipsByUserAndGroup(String userName, String groupId) throws Exception;

  /** @return the removed membership, null if none */
  Membership removeMembership(String id, boolean broadcast) throws Exception;
}
