// Stand-in for the platform's REST ContainerResponse: an answer of the REST engine, over Jersey's.
package org.welvelix.services.rest.impl;

import javax.ws.rs.core.MultivaluedMap;

public class ContainerResponse {

  private final org.glassfish.jersey.server.ContainerResponse response;

  public ContainerResponse(org.glassfish.jersey.server.ContainerResponse response) {
    this.response = response;
  }

  public int getStatus() {
    return response.getStatus();
  }

  /** The headers as the resource gave them (a CacheControl stays a CacheControl). */
  public MultivaluedMap<String, Object> getHttpHeaders() {
    return response.getHeaders();
  }

  /** The entity as the resource gave it, before it is written. */
  public Object getEntity() {
    return response.getEntity();
  }

  /** The headers as they are sent. */
  public MultivaluedMap<String, String> getStringHeaders() {
    return response.getStringHeaders();
  }
}
