package io.melbetro.social.core.identity.plugin;

/**
 * A second {@link AccountKindPlugin} implementation used by the multi-kind
 * tests: a {@code "drone"} kind with the {@code /platform/drones} group,
 * sitting next to the default {@code bot} kind of
 * {@link TestAccountKindPlugin}.
 */
public class TestOtherAccountKindPlugin extends TestAccountKindPlugin {

  public TestOtherAccountKindPlugin() {
    // The drones group is a direct child of /platform, so getOrCreateGroup can create it.
    super(OTHER_KIND, OTHER_GROUP_ID);
  }

}
