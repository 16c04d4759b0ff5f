// Stand-in for the platform's MembershipHandler of the organization directory.
package org.welvelix.services.organization;

import java.util.Collection;

public interface MembershipHandler {

  Collection<Membership> findMembershipsByUser(String userName) throws Exception;
}
