// Stand-in for the platform's LinkManager: symbolic links (nodes exo:symlink) to documents.
package org.welvelix.services.cms.link;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.springframework.stereotype.Service;

@Service
public class LinkManager {

  /**
   * @return a new link under the parent, named after the target, holding the target's identifier
   *         ({@code exo:uuid}) and workspace ({@code exo:workspace})
   */
  public Node createLink(Node parent, Node target) throws RepositoryException {
    Node link = parent.addNode(target.getName(), "exo:symlink");
    link.setProperty("exo:uuid", target.getIdentifier());
    link.setProperty("exo:workspace", target.getSession().getWorkspace().getName());
    return link;
  }
}
