package io.melbetro.social.core.identity.service;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Identity;

/**
 * The account kinds that applications give, one {@link AccountKindPlugin} bean each; possibly none.
 */
@Service
public class AccountKindService {

  private final OrganizationService     organizationService;

  private final UserACL                 userACL;

  private final List<AccountKindPlugin> plugins;

  public AccountKindService(OrganizationService organizationService, UserACL userACL, List<AccountKindPlugin> plugins) {
    this.organizationService = organizationService;
    this.userACL = userACL;
    this.plugins = List.copyOf(plugins);
  }

  public List<AccountKindPlugin> getPlugins() {
    return plugins;
  }

  /** @return the plugin of that kind, null if none */
  public AccountKindPlugin getPluginByKind(String kind) {
    return plugins.stream().filter(plugin -> Objects.equals(plugin.getKind(), kind)).findFirst().orElse(null);
  }

  /** @return the plugin of that very group, null if none */
  public AccountKindPlugin getPluginByGroup(String groupId) {
    return plugins.stream().filter(plugin -> Objects.equals(plugin.getGroupId(), groupId)).findFirst().orElse(null);
  }

  /**
   * @return the profile properties that the user may not edit: those the account kinds of the
   *         user's groups keep for administrators; none for an administrator
   */
  public Set<String> getPropertiesKeptFromUser(String userName) throws Exception {
    Identity identity = userACL.getUserIdentity(userName);
    if (identity != null && userACL.isAdministrator(identity)) {
      return Set.of();
    }
    return organizationService.getMembershipHandler()
                              .findMembershipsByUser(userName)
                              .stream()
                              .map(membership -> getPluginByGroup(membership.getGroupId()))
                              .filter(Objects::nonNull)
                              .flatMap(plugin -> plugin.getAdminOnlyProperties().stream())
                              .collect(Collectors.toUnmodifiableSet());
  }
}
