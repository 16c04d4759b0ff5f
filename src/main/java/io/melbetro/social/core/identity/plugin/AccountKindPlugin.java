package io.melbetro.social.core.identity.plugin;

import java.util.Set;

/**
 * A kind of user account (e.g. bots), given by an application: the users of its group are of that
 * kind, and only administrators edit some of their profile properties.
 */
public interface AccountKindPlugin {

  String getKind();

  /** @return the group whose members are of this kind */
  String getGroupId();

  /** @return the profile properties of these users that only administrators edit */
  Set<String> getAdminOnlyProperties();
}
