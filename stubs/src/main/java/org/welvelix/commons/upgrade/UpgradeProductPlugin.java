// Stand-in for the platform's UpgradeProductPlugin: an upgrade step of a product, run once by the platform's upgrade service between two versions.
package org.welvelix.commons.upgrade;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.container.xml.InitParams;

/**
 * The upgrade service runs the step; it reads nothing of its parameters here.
 */
public abstract class UpgradeProductPlugin {

  protected UpgradeProductPlugin(InitParams initParams) {
  }

  protected UpgradeProductPlugin(SettingService settingService, InitParams initParams) {
  }

  public abstract void processUpgrade(String oldVersion, String newVersion);
}
