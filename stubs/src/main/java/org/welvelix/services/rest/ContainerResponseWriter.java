// Stand-in for the platform's REST ContainerResponseWriter: where the REST engine writes an answer out.
package org.welvelix.services.rest;

import java.io.IOException;
import java.io.OutputStream;

import org.welvelix.services.rest.impl.ContainerResponse;

public interface ContainerResponseWriter {

  /** Takes the status and headers of the answer, then gives the stream its body goes to. */
  OutputStream writeHeaders(ContainerResponse response) throws IOException;
}
