// Stand-in for the platform's MembershipEntry: a group and a membership type ("*" for any).
package org.welvelix.services.security;

public class MembershipEntry {

  public static final String ANY_TYPE = "*";

  private final String group;

  private final String membershipType;

  public MembershipEntry(String group) {
    this(group, ANY_TYPE);
  }

  public MembershipEntry(String group, String membershipType) {
    this.group = group;
    this.membershipType = membershipType == null ? ANY_TYPE : membershipType;
  }

  public String getGroup() {
    return group;
  }

  public String getMembershipType() {
    return membershipType;
  }
}
