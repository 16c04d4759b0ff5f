// Stand-in for the platform's organization directory: users (names, email), passwords and group memberships, seeded from organization.properties.
package org.welvelix.services.organization;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.organization.impl.GroupImpl;

/**
 * Each line of the data file beside this class reads {@code user=password type:/group type:/group …}.
 */
@Service
public class OrganizationService {

  private record Entry(String userName, String groupId, String membershipType) implements Membership {
    @Override
    public String getGroupId() {
      return groupId;
    }

    @Override
    public String getMembershipType() {
      return membershipType;
    }

    @Override
    public String getId() {
      return membershipType + ":" + userName + ":" + groupId;
    }
  }

  private final Map<String, String>           passwords   = new HashMap<>();

  private final Map<String, UserImpl>         users       = new HashMap<>();

  private final Map<String, List<Membership>> memberships = new ConcurrentHashMap<>();

  public OrganizationService() {
    Properties data = new Properties();
    try (InputStream in = OrganizationService.class.getResourceAsStream("organization.properties")) {
      data.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (String user : data.stringPropertyNames()) {
      String[] values = data.getProperty(user).trim().split("\\s+");
      passwords.put(user, values[0]);
      UserImpl seeded = new UserImpl(user);
      seeded.setFirstName(values[1]);
      seeded.setLastName(values[2]);
      seeded.setEmail(values[3]);
      users.put(user, seeded);
      memberships.put(user, Arrays.stream(values, 4, values.length)
                                  .map(value -> value.split(":", 2))
                                  .<Membership> map(value -> new Entry(user, value[1], value[0]))
                                  .collect(Collectors.toCollection(CopyOnWriteArrayList::new)));
    }
    memberships.values().forEach(list -> list.forEach(membership -> addGroupAndParents(membership.getGroupId())));
    membershipTypes.add("member");
    membershipTypes.add("manager");
    memberships.values().forEach(list -> list.forEach(membership -> membershipTypes.add(membership.getMembershipType())));
  }

  public UserHandler getUserHandler() {
    return new UserHandler() {
      @Override
      public boolean authenticate(String userName, String password) {
        return password != null && Objects.equals(passwords.get(userName), password);
      }

      @Override
      public User findUserByName(String userName) {
        return users.get(userName);
      }
    };
  }

  public MembershipHandler getMembershipHandler() {
    return new MembershipHandler() {
      @Override
      public Collection<Membership> findMembershipsByUser(String userName) {
        return List.copyOf(memberships.getOrDefault(userName, List.of()));
      }

      @Override
      public void linkMembership(User user, Group group, MembershipType type, boolean broadcast) {
        // This stub ignores the broadcast flag and tells no membership listener of the link,
        // unlike the platform's handler, which calls its registered listeners when the flag is
        // true.
        Entry entry = new Entry(user.getUserName(), group.getId(), type.getName());
        List<Membership> userMemberships = memberships.computeIfAbsent(user.getUserName(), name -> new CopyOnWriteArrayList<>());
        if (!userMemberships.contains(entry)) {
          userMemberships.add(entry);
        }
      }

      @Override
      public Collection<Membership> findMembershipsByUserAndGroup(String userName, String groupId) {
        return findMembershipsByUser(userName).stream().filter(membership -> membership.getGroupId().equals(groupId)).toList();
      }

      @Override
      public Membership removeMembership(String id, boolean broadcast) {
        // This stub ignores the broadcast flag here as well, so no listener hears of the removal,
        // unlike the platform's handler when the flag is true.
        for (List<Membership> userMemberships : memberships.values()) {
          for (Membership membership : userMemberships) {
            if (membership.getId().equals(id)) {
              userMemberships.remove(membership);
              return membership;
            }
          }
        }
        return null;
      }
    };
  }

  /** Groups by id: the groups of the data file with their parents, and the groups added since. */
  private final Map<String, Group>       groups          = new ConcurrentHashMap<>();

  /** The data file's membership types, and the platform's {@code member} and {@code manager}. */
  private final Set<String>              membershipTypes = ConcurrentHashMap.newKeySet();

  private final Map<String, UserProfile> userProfiles    = new ConcurrentHashMap<>();

  public GroupHandler getGroupHandler() {
    return new GroupHandler() {
      @Override
      public Group findGroupById(String groupId) {
        return groups.get(groupId);
      }

      @Override
      public Group createGroupInstance() {
        return new GroupImpl();
      }

      @Override
      public void addChild(Group parent, Group child, boolean broadcast) {
        GroupImpl group = (GroupImpl) child;
        // This stub ignores the broadcast flag, so no group listener is called when the child is
        // stored, unlike the platform's handler when the flag is true.
        group.setId((parent == null ? "" : parent.getId()) + "/" + child.getGroupName());
        groups.put(group.getId(), group);
      }

      @Override
      public Collection<Group> getAllGroups() {
        return List.copyOf(groups.values());
      }

      @Override
      public Collection<Group> findGroupsByKeyword(String keyword) {
        String text = keyword.toLowerCase();
        return groups.values()
                     .stream()
                     .filter(group -> group.getId().toLowerCase().contains(text)
                         || group.getLabel() != null && group.getLabel().toLowerCase().contains(text))
                     .toList();
      }
    };
  }

  public MembershipTypeHandler getMembershipTypeHandler() {
    return new MembershipTypeHandler() {
      @Override
      public MembershipType findMembershipType(String name) {
        return membershipTypes.contains(name) ? () -> name : null;
      }

      @Override
      public Collection<MembershipType> findMembershipTypes() {
        return membershipTypes.stream().sorted().<MembershipType> map(name -> () -> name).toList();
      }
    };
  }

  public UserProfileHandler getUserProfileHandler() {
    return new UserProfileHandler() {
      @Override
      public UserProfile findUserProfileByName(String userName) {
        return userProfiles.get(userName);
      }

      @Override
      public void saveUserProfile(UserProfile profile, boolean broadcast) {
        // This stub ignores the broadcast flag and keeps the profile only in memory, so no profile
        // listener is called, unlike the platform's handler when the flag is true.
        userProfiles.put(profile.getUserName(), profile);
      }
    };
  }

  private void addGroupAndParents(String groupId) {
    int slash = groupId.lastIndexOf('/');
    if (slash < 0 || groups.containsKey(groupId)) {
      return;
    }
    GroupImpl group = new GroupImpl();
    group.setId(groupId);
    group.setGroupName(groupId.substring(slash + 1));
    group.setLabel(group.getGroupName());
    groups.put(groupId, group);
    if (slash > 0) {
      addGroupAndParents(groupId.substring(0, slash));
    }
  }
}
