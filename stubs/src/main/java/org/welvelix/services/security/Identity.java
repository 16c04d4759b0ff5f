// Stand-in for the platform's security Identity: a user id and its group memberships.
package org.welvelix.services.security;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Identity {

  private final String userId;

  private final Collection<MembershipEntry> memberships;

  public Identity(String userId) {
    this(userId, List.of());
  }

  public Identity(String userId, Collection<MembershipEntry> memberships) {
    this.userId = userId;
    this.memberships = memberships;
  }

  public String getUserId() {
    return userId;
  }

  public Collection<MembershipEntry> getMemberships() {
    return memberships;
  }

  public Set<String> getGroups() {
    return memberships.stream().map(MembershipEntry::getGroup).collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
