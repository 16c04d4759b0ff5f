// Stand-in for the platform's SessionProviderService: the repository of the current container, and its system session providers.
package org.welvelix.services.jcr.ext.app;

import org.springframework.stereotype.Service;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.common.SessionProvider;

@Service
public class SessionProviderService {

  /** @return the current repository, or null when there is no container */
  public static ManageableRepository getRepository() {
    RepositoryService repositoryService = ExoContainerContext.getService(RepositoryService.class);
    return repositoryService == null ? null : repositoryService.getCurrentRepository();
  }

  /** @return a provider of system sessions, which read every node; the platform's request key is not used here */
  public SessionProvider getSystemSessionProvider(Object key) {
    return SessionProvider.createSystemProvider();
  }
}
