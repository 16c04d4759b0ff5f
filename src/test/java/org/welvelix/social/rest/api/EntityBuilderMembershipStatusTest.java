/*
 * Checks EntityBuilder.toMembershipStatus, which turns the name of a membership list into a
 * SpaceMembershipStatus. Each known name maps to its own status, including "PENDING" given in
 * capitals. "disabled", an unknown name and null all fall back to MEMBER.
 */
package org.welvelix.social.rest.api;

import static org.junit.Assert.assertEquals;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import org.junit.Test;

public class EntityBuilderMembershipStatusTest {

  @Test
  public void eachMembershipListReadsItsOwnRow() {
    assertEquals(SpaceMembershipStatus.MEMBER, EntityBuilder.toMembershipStatus("member"));
    assertEquals(SpaceMembershipStatus.MANAGER, EntityBuilder.toMembershipStatus("manager"));
    assertEquals(SpaceMembershipStatus.PUBLISHER, EntityBuilder.toMembershipStatus("publisher"));
    assertEquals(SpaceMembershipStatus.REDACTOR, EntityBuilder.toMembershipStatus("redactor"));
    assertEquals(SpaceMembershipStatus.INVITED, EntityBuilder.toMembershipStatus("invited"));
    // This is the only name passed in capitals; the others are lower case.
    assertEquals(SpaceMembershipStatus.PENDING, EntityBuilder.toMembershipStatus("PENDING"));
    assertEquals(SpaceMembershipStatus.IGNORED, EntityBuilder.toMembershipStatus("ignored"));
    // "disabled" has no status of its own and reads as MEMBER, the same as an unknown name or
    // null.
    assertEquals(SpaceMembershipStatus.MEMBER, EntityBuilder.toMembershipStatus("disabled"));
    assertEquals(SpaceMembershipStatus.MEMBER, EntityBuilder.toMembershipStatus("unknown"));
    assertEquals(SpaceMembershipStatus.MEMBER, EntityBuilder.toMembershipStatus(null));
  }

}
