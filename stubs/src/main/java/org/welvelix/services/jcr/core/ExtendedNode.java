// Stand-in for the platform's ExtendedNode: a JCR node with its access control list.
package org.welvelix.services.jcr.core;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.access.AccessControlList;

public interface ExtendedNode extends Node {

  AccessControlList getACL();

  /** Gives these permissions, and only these, to the identity (a user name, or {@code type:group}). */
  void setPermission(String identity, String[] permission) throws RepositoryException;
}
