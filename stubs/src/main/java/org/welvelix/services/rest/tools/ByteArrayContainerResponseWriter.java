// Stand-in for the platform's ByteArrayContainerResponseWriter: keeps an answer's headers and body in memory.
package org.welvelix.services.rest.tools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.ws.rs.core.MultivaluedMap;

import org.welvelix.services.rest.ContainerResponseWriter;
import org.welvelix.services.rest.impl.ContainerResponse;

public class ByteArrayContainerResponseWriter implements ContainerResponseWriter {

  private MultivaluedMap<String, Object> headers;

  private ByteArrayOutputStream         body;

  @Override
  public OutputStream writeHeaders(ContainerResponse response) {
    headers = response.getHttpHeaders();
    body = new ByteArrayOutputStream();
    return body;
  }

  public MultivaluedMap<String, Object> getHeaders() {
    return headers;
  }

  /** The body written, or null when none was. */
  public byte[] getBody() {
    return body == null ? null : body.toByteArray();
  }
}
