// Stand-in for the platform's WCMCoreUtils: the content services' shortcuts to the current container.
package org.welvelix.services.wcm.utils;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.jcr.ext.common.SessionProvider;

public class WCMCoreUtils {

  private WCMCoreUtils() {
  }

  public static SessionProvider getSystemSessionProvider() {
    return CommonsUtils.getService(SessionProviderService.class).getSystemSessionProvider(null);
  }
}
