// Stand-in for the platform's RepositoryEntry: the configuration of the JCR repository (its default workspace).
package org.welvelix.services.jcr.config;

public class RepositoryEntry {

  private final String defaultWorkspaceName;

  public RepositoryEntry(String defaultWorkspaceName) {
    this.defaultWorkspaceName = defaultWorkspaceName;
  }

  public String getDefaultWorkspaceName() {
    return defaultWorkspaceName;
  }
}
