// Stand-in for the portal's LayoutService: sites, pages and application preferences, kept in memory.
package org.welvelix.portal.mop.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.pom.spi.portlet.Portlet;

@Service
public class LayoutService {

  private final Map<SiteKey, PortalConfig> sites       = new ConcurrentHashMap<>();

  private final Map<PageKey, Page>         pages       = new ConcurrentHashMap<>();

  private final Map<String, Portlet>       preferences = new ConcurrentHashMap<>();

  public void create(PortalConfig portalConfig) {
    sites.put(new SiteKey(portalConfig.getType(), portalConfig.getName()), portalConfig);
  }

  public PortalConfig getPortalConfig(SiteKey siteKey) {
    return sites.get(siteKey);
  }

  public void save(Page page) {
    pages.put(page.getPageKey(), page);
  }

  public Page getPage(PageKey pageKey) {
    return pages.get(pageKey);
  }

  public void save(Application application, Portlet portlet) {
    preferences.put(application.getStorageId(), portlet);
  }

  public Portlet load(Application application) {
    return preferences.get(application.getStorageId());
  }
}
