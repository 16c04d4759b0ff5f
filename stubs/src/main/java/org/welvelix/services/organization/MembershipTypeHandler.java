// Stand-in for the platform's MembershipTypeHandler of the organization directory.
package org.welvelix.services.organization;

public interface MembershipTypeHandler {

  /** @return the membership type, null if none */
  MembershipType findMembershipType(String name) throws Exception;
}
