// Stand-in for the portal's UserPortalConfigService: the meta site, the program's site dw, read from the LayoutService.
package org.welvelix.portal.config;

import org.springframework.stereotype.Service;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.service.LayoutService;

@Service
public class UserPortalConfigService {

  private static final String META_PORTAL = "dw";

  private final LayoutService layoutService;

  public UserPortalConfigService(LayoutService layoutService) {
    this.layoutService = layoutService;
  }

  /** @return the meta site, whose layout and rights apply to the displayed sites; null if not created */
  public PortalConfig getMetaPortalConfig() {
    return layoutService.getPortalConfig(SiteKey.portal(META_PORTAL));
  }
}
