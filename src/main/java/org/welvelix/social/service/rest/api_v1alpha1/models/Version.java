/*
 * Carries one version string, read and written through its getter and setter.
 */
package org.welvelix.social.service.rest.api_v1alpha1.models;

public class Version {

  /**
   * Stays null until setVersion is called.
   */
  private String version;

  public String getVersion() {
    return version;
  }

  public void setVersion(String latestVersion) {
		this.version = latestVersion;
	}

}
