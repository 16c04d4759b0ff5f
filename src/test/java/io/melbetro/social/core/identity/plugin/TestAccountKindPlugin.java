package io.melbetro.social.core.identity.plugin;

import java.util.Collection;
import java.util.Set;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;

/**
 * The {@link AccountKindPlugin} implementation used by the account kind tests,
 * for the {@code bot} account kind:
 *
 * <ul>
 *   <li>it owns the {@code /platform/bots} group — the group itself is created
 *       by {@link #getOrCreateGroup};</li>
 *   <li>it protects the {@code manager} attribute as an admin-only
 *       property.</li>
 * </ul>
 *
 * <p>
 * The {@link #kind} and the {@link #groupId} can be customized via the other
 * constructor.
 * </p>
 */
public class TestAccountKindPlugin implements AccountKindPlugin {

  public static final String    KIND    = "bot";

  public static final String    GROUP_ID = "/platform/bots";

  /**
   * The {@code "drone"} kind and the {@code /platform/drones} group, offered by
   * {@link TestOtherAccountKindPlugin}. The drones group is a sibling of the
   * bots group under {@code /platform}, not a descendant.
   */
  public static final String    OTHER_KIND     = "drone";

  public static final String    OTHER_GROUP_ID = "/platform/drones";

  /**
   * Kind and group id are set once by the constructor and never checked for null.
   */
  private final String             kind;

  private final String             groupId;

  /**
   * Defaults to the bot kind and its /platform/bots group.
   */
  public TestAccountKindPlugin() {
    this(KIND, GROUP_ID);
  }

  public TestAccountKindPlugin(String kind, String groupId) {
    this.kind = kind;
    this.groupId = groupId;
  }

  @Override
  public String getKind() {
    return kind;
  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  @Override
  public Set<String> getAdminOnlyProperties() {
    // Only "manager" is admin-only; a new immutable set is returned on each call.
    return Set.of("manager");
  }

  /**
   * Creates the {@code /platform/bots} group, as a child of {@code /platform},
   * if it does not exist yet, and returns it.
   */
  public static Group getOrCreateGroup(OrganizationService organizationService) throws Exception {
    return getOrCreateGroup(organizationService, GROUP_ID);
  }

  /**
   * Creates any group by its full id, under {@code /platform}, if it does not
   * exist yet, and returns it. The generic variant, reusable for the other
   * kinds' groups.
   */
  public static Group getOrCreateGroup(OrganizationService organizationService, String groupId) throws Exception {
    GroupHandler groupHandler = organizationService.getGroupHandler();
    // An existing group is returned unchanged, so repeated calls create it only once.
    Group group = groupHandler.findGroupById(groupId);
    if (group == null) {
      // The name is the last path segment, e.g. "/platform/drones" gives "drones". The group is
      // always added under /platform, so the id must be a direct child of /platform for the lookup
      // below to find it.
      String name = groupId.substring(groupId.lastIndexOf('/') + 1);
      group = groupHandler.createGroupInstance();
      group.setGroupName(name);
      group.setLabel(name);
      // The /platform group must already exist, as it is fetched here as the parent.
      groupHandler.addChild(groupHandler.findGroupById("/platform"), group, true);
      // Returns the group as looked up by id after creation, not the instance built above.
      group = groupHandler.findGroupById(groupId);
    }
    return group;
  }

  public static void linkMembership(OrganizationService organizationService, String userName, String membershipType) throws Exception {
    linkMembership(organizationService, userName, membershipType, GROUP_ID);
  }

  public static void linkMembership(OrganizationService organizationService,
                                    String userName,
                                    String membershipType,
                                    String groupId) throws Exception {
    // The user and the membership type must already exist; only the group is created when missing.
    organizationService.getMembershipHandler().linkMembership(organizationService.getUserHandler().findUserByName(userName),
                                                              getOrCreateGroup(organizationService, groupId),
                                                              organizationService.getMembershipTypeHandler()
                                                                                 .findMembershipType(membershipType),
                                                              true);
  }

  public static void removeMemberships(OrganizationService organizationService, String userName) throws Exception {
    removeMemberships(organizationService, userName, GROUP_ID);
  }

  public static void removeMemberships(OrganizationService organizationService, String userName, String groupId) throws Exception {
    // Makes sure the group exists before its memberships are searched. With no membership, the
    // loop does nothing.
    getOrCreateGroup(organizationService, groupId);
    Collection<Membership> memberships = organizationService.getMembershipHandler().findMembershipsByUserAndGroup(userName, groupId);
    for (Membership membership : memberships) {
      organizationService.getMembershipHandler().removeMembership(membership.getId(), true);
    }
  }

}
