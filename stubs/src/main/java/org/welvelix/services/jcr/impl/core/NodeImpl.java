// Stand-in for the platform's JCR node implementation: a node with its access control list.
package org.welvelix.services.jcr.impl.core;

import org.welvelix.services.jcr.core.ExtendedNode;

public interface NodeImpl extends ExtendedNode {
}
