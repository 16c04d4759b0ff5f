// Stand-in for the platform's MembershipType of the organization directory.
package org.welvelix.services.organization;

public interface MembershipType {

  String getName();
}
