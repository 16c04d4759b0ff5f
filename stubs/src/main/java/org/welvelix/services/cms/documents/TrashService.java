// Stand-in for the platform's TrashService: a node is in the trash when it sits under the trash folder /Trash.
package org.welvelix.services.cms.documents;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.springframework.stereotype.Service;

@Service
public class TrashService {

  public boolean isInTrash(Node node) throws RepositoryException {
    return node.getPath().startsWith("/Trash/");
  }
}
