// Stand-in for the portal's layout Application: one application window, its preferences stored by id.
package org.welvelix.portal.config.model;

public class Application extends ModelObject {

  private final String storageId;

  public Application(String storageId) {
    this.storageId = storageId;
  }

  public String getStorageId() {
    return storageId;
  }
}
