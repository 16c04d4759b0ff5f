// Stand-in for the platform's REST engine: the JAX-RS resources bound to it, each request handed to Jersey 2 in memory.
package org.welvelix.services.rest.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerException;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.welvelix.services.rest.ContainerResponseWriter;
import org.welvelix.services.security.ConversationState;

public class RestEngine {

  private static final String         HOST      = "http://localhost";

  private final Map<Class<?>, Object> resources = new LinkedHashMap<>();

  private ApplicationHandler          handler;

  public synchronized void addResource(Object resource) {
    resources.put(resource.getClass(), resource);
    handler = null;
  }

  public synchronized void removeResource(Class<?> resourceClass) {
    resources.remove(resourceClass);
    handler = null;
  }

  /**
   * Answers a request on the current thread, so the resource sees the caller's ConversationState.
   *
   * @param uri     path and query of the request, below the base
   * @param baseUri path the resources are served under, "" for the root
   * @param writer  takes the status, headers and body of the answer
   */
  public ContainerResponse service(String method,
                                   String uri,
                                   String baseUri,
                                   MultivaluedMap<String, String> headers,
                                   byte[] data,
                                   ContainerResponseWriter writer) throws IOException {
    ContainerRequest request = new ContainerRequest(URI.create(HOST + baseUri + "/"),
                                                    URI.create(HOST + baseUri + uri),
                                                    method,
                                                    new ConversationSecurityContext(ConversationState.getCurrent()),
                                                    new MapPropertiesDelegate());
    if (headers != null) {
      request.headers(headers);
    }
    request.setEntityStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    AnswerWriter answer = new AnswerWriter(writer);
    request.setWriter(answer);
    handler().handle(request);
    if (answer.response == null) {
      throw new IOException("No answer to " + method + " " + uri, answer.failure);
    }
    return answer.response;
  }

  private synchronized ApplicationHandler handler() {
    if (handler == null) {
      handler = new ApplicationHandler(new ResourceConfig().property(ServerProperties.WADL_FEATURE_DISABLE, true)
                                                           .register(JsonEntityProvider.class)
                                                           .registerInstances(resources.values().toArray()));
    }
    return handler;
  }

  /** The user of the request's ConversationState, with its groups as roles. */
  private record ConversationSecurityContext(ConversationState state) implements SecurityContext {

    @Override
    public Principal getUserPrincipal() {
      return state == null ? null : state.getIdentity()::getUserId;
    }

    @Override
    public boolean isUserInRole(String role) {
      return state != null && state.getIdentity().getGroups().contains(role);
    }

    @Override
    public boolean isSecure() {
      return false;
    }

    @Override
    public String getAuthenticationScheme() {
      return null;
    }
  }

  /** Hands Jersey's answer to the engine's writer. */
  private static class AnswerWriter implements org.glassfish.jersey.server.spi.ContainerResponseWriter {

    private final ContainerResponseWriter writer;

    private ContainerResponse             response;

    private Throwable                     failure;

    AnswerWriter(ContainerResponseWriter writer) {
      this.writer = writer;
    }

    @Override
    public OutputStream writeResponseStatusAndHeaders(long contentLength,
                                                      org.glassfish.jersey.server.ContainerResponse jerseyResponse) {
      response = new ContainerResponse(jerseyResponse);
      try {
        return writer.writeHeaders(response);
      } catch (IOException e) {
        throw new ContainerException(e);
      }
    }

    @Override
    public boolean suspend(long timeOut, TimeUnit timeUnit, TimeoutHandler timeoutHandler) {
      return false;
    }

    @Override
    public void setSuspendTimeout(long timeOut, TimeUnit timeUnit) {
      throw new IllegalStateException("Requests are not suspended");
    }

    @Override
    public void commit() {
      // The body is complete once written.
    }

    @Override
    public void failure(Throwable error) {
      failure = error;
    }

    @Override
    public boolean enableResponseBuffering() {
      return false;
    }
  }
}
