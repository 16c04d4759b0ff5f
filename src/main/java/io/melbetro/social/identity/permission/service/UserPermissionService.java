package io.melbetro.social.identity.permission.service;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.MembershipEntry;

/**
 * The permission tokens of users, which their profile documents carry so that a search can keep
 * the members of groups: {@code type:/group} for each of the user's memberships ({@code *:/group}
 * for a membership of any type). A membership that a user holds through another group reads
 * {@code inherited:type:/group}; the organization directory here gives none.
 */
@Service
public class UserPermissionService {

  private final OrganizationService organizationService;

  public UserPermissionService(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public List<String> getPermissionTokens(String username) {
    try {
      return organizationService.getMembershipHandler()
                                .findMembershipsByUser(username)
                                .stream()
                                .map(membership -> membership.getMembershipType() + ":" + membership.getGroupId())
                                .distinct()
                                .toList();
    } catch (Exception e) {
      throw new IllegalStateException("Organization directory unavailable", e);
    }
  }

  /**
   * @return the membership types of the directory, in name order, without {@code *}
   */
  public List<String> getMembershipTypes() {
    try {
      return organizationService.getMembershipTypeHandler()
                                .findMembershipTypes()
                                .stream()
                                .map(MembershipType::getName)
                                .filter(name -> !Objects.equals(name, MembershipEntry.ANY_TYPE))
                                .toList();
    } catch (Exception e) {
      throw new IllegalStateException("Organization directory unavailable", e);
    }
  }
}
