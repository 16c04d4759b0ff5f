// Stand-in for the platform's SessionProviderService: the repository of the current container.
package org.welvelix.services.jcr.ext.app;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;

public class SessionProviderService {

  private SessionProviderService() {
  }

  /** @return the current repository, or null when there is no container */
  public static ManageableRepository getRepository() {
    RepositoryService repositoryService = ExoContainerContext.getService(RepositoryService.class);
    return repositoryService == null ? null : repositoryService.getCurrentRepository();
  }
}
