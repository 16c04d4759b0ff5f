// Stand-in for the platform's organization directory: users, passwords and group memberships, seeded from organization.properties.
package org.welvelix.services.organization;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * Each line of the data file beside this class reads {@code user=password type:/group type:/group …}.
 */
@Service
public class OrganizationService {

  private record Entry(String groupId, String membershipType) implements Membership {
    @Override
    public String getGroupId() {
      return groupId;
    }

    @Override
    public String getMembershipType() {
      return membershipType;
    }
  }

  private final Map<String, String>           passwords   = new HashMap<>();

  private final Map<String, List<Membership>> memberships = new HashMap<>();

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
      memberships.put(user, Arrays.stream(values, 1, values.length)
                                  .map(value -> value.split(":", 2))
                                  .<Membership> map(value -> new Entry(value[1], value[0]))
                                  .toList());
    }
  }

  public UserHandler getUserHandler() {
    return (userName, password) -> password != null && Objects.equals(passwords.get(userName), password);
  }

  public MembershipHandler getMembershipHandler() {
    return userName -> memberships.getOrDefault(userName, List.of());
  }
}
