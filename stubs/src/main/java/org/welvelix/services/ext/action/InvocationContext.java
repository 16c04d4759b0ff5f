// Stand-in for the platform's action InvocationContext: the commons-chain context handed to a JCR action.
package org.welvelix.services.ext.action;

import org.apache.commons.chain.impl.ContextBase;

public class InvocationContext extends ContextBase {

  /** The item (node or property) of the event. */
  public static final String CURRENT_ITEM = "currentItem";

  /** The event type, an Integer. */
  public static final String EVENT        = "event";
}
