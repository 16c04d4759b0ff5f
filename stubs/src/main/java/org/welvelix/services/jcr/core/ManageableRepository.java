// Stand-in for the platform's ManageableRepository: the JCR repository of the program.
package org.welvelix.services.jcr.core;

import javax.jcr.Repository;

import org.welvelix.services.jcr.config.RepositoryEntry;

public interface ManageableRepository extends Repository {

  RepositoryEntry getConfiguration();
}
