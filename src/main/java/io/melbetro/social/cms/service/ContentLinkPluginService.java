package io.melbetro.social.cms.service;

import io.melbetro.social.cms.plugin.ContentLinkPlugin;

/**
 * Holds the {@link ContentLinkPlugin}s, one per linked object type.
 */
public interface ContentLinkPluginService {

  /**
   * Adds the plugin of an object type, replacing the previous one of that type
   *
   * @param plugin plugin to add
   */
  void addPlugin(ContentLinkPlugin plugin);

  /**
   * @param objectType linked object type
   * @return true when a plugin handles that type
   */
  boolean hasPlugin(String objectType);

  /**
   * @param objectType linked object type
   * @return the plugin of that type, else null
   */
  ContentLinkPlugin getPlugin(String objectType);

}
