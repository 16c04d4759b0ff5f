package org.welvelix.social.core.space;

import java.util.Locale;

/**
 * Helpers of spaces.
 */
public final class SpaceUtils {

  private SpaceUtils() {
  }

  /**
   * Names the group of a new space after its display name ({@code "Members space"} gives
   * {@code /spaces/members_space}). The stand-in organization directory keeps no space groups: the
   * members of the group are the space's membership rows, written when the space is saved.
   *
   * @param creator the user creating the space, to be saved as its manager
   * @return the id of the group
   */
  public static String createGroup(String displayName, String creator) {
    String name = displayName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    return "/spaces/" + name;
  }
}
