package io.melbetro.social.cms.service;

import io.melbetro.portal.permlink.service.PermanentLinkService;
import io.melbetro.social.cms.plugin.ContentLinkPlugin;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link ContentLinkPluginService}, holding the
 * plugins by object type. In the program, the {@link ContentLinkPlugin} beans
 * are added at start.
 */
@Service
public class ContentLinkPluginServiceImpl implements ContentLinkPluginService {

  private final Map<String, ContentLinkPlugin> plugins = new HashMap<>();

  /**
   * @param permanentLinkService the portal's permanent links, which no plugin lookup needs
   */
  public ContentLinkPluginServiceImpl(PermanentLinkService permanentLinkService) {
  }

  @Autowired
  public ContentLinkPluginServiceImpl(PermanentLinkService permanentLinkService, ObjectProvider<ContentLinkPlugin> plugins) {
    this(permanentLinkService);
    plugins.orderedStream().forEach(this::addPlugin);
  }

  @Override
  public void addPlugin(ContentLinkPlugin plugin) {
    plugins.put(plugin.getObjectType(), plugin);
  }

  @Override
  public boolean hasPlugin(String objectType) {
    return plugins.containsKey(objectType);
  }

  @Override
  public ContentLinkPlugin getPlugin(String objectType) {
    return plugins.get(objectType);
  }

}
