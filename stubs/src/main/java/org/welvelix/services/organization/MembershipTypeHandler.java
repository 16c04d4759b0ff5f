// Stand-in for the platform's MembershipTypeHandler of the organization directory.
package org.welvelix.services.organization;

import java.util.Collection;

public interface MembershipTypeHandler {

  /** @return the membership type, null if none */
  MembershipType findMembershipType(String name) throws Exception;

  /** @return every membership type, {@code *} (any type) among them */
  Collection<MembershipType> findMembershipTypes() throws Exception;
}
