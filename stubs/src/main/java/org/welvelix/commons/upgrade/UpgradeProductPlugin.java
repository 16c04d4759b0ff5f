// Stand-in for the platform's UpgradeProductPlugin: an upgrade step of a product, run once by the platform's upgrade service between two versions.
package org.welvelix.commons.upgrade;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * Reads the {@code product.group.id} value parameter, the product whose version the upgrade
 * service compares; the settings store is where that service records the steps it ran.
 */
public abstract class UpgradeProductPlugin {

  private final String productGroupId;

  protected UpgradeProductPlugin(InitParams initParams) {
    this(null, initParams);
  }

  protected UpgradeProductPlugin(SettingService settingService, InitParams initParams) {
    ValueParam groupId = initParams == null ? null : initParams.getValueParam("product.group.id");
    this.productGroupId = groupId == null ? null : groupId.getValue();
  }

  public String getProductGroupId() {
    return productGroupId;
  }

  public abstract void processUpgrade(String oldVersion, String newVersion);
}
