// Stand-in for the platform's JCR node implementation: a node with its access control list.
package org.welvelix.services.jcr.impl.core;

import javax.jcr.Node;

import org.welvelix.services.jcr.access.AccessControlList;

public interface NodeImpl extends Node {

  AccessControlList getACL();
}
