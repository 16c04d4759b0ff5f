// Stand-in for the platform's MultivaluedMapImpl: the request headers given to the REST engine.
package org.welvelix.services.rest.impl;

import javax.ws.rs.core.MultivaluedHashMap;

public class MultivaluedMapImpl extends MultivaluedHashMap<String, String> {

  private static final long serialVersionUID = 1L;
}
