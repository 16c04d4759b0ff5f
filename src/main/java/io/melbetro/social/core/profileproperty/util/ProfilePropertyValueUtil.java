package io.melbetro.social.core.profileproperty.util;

import java.util.List;

/**
 * Names of profile properties that the settings screens treat apart.
 */
public class ProfilePropertyValueUtil {

  /** Properties that no form lists: computed from others, or images. */
  public static final List<String> UNLISTABLE_NAMES   = List.of("fullName", "avatar", "banner");

  /** Properties that users may not hide from the others. */
  public static final List<String> UNHIDDENABLE_NAMES = List.of("firstName", "lastName", "fullName", "email");

  private ProfilePropertyValueUtil() {
  }
}
