package org.welvelix.social.service.test;

import javax.ws.rs.core.MultivaluedMap;

import org.welvelix.services.rest.ContainerResponseWriter;
import org.welvelix.services.rest.impl.ContainerResponse;
import org.welvelix.services.rest.impl.RestEngine;
import org.welvelix.services.rest.tools.ByteArrayContainerResponseWriter;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;

/**
 * Base of the tests of REST resources: requests go through the REST engine
 * that serves the program's resources, as the user of the session started,
 * in the program's container (see {@link AbstractCoreTest}).
 */
public abstract class AbstractResourceTest extends AbstractCoreTest {

  private RestEngine engine;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    engine = new RestEngine();
  }

  @Override
  protected void tearDown() throws Exception {
    ConversationState.setCurrent(null);
    super.tearDown();
  }

  /**
   * @param resource   JAX-RS resource to serve
   * @param properties properties of the binding, none used by the engine
   */
  protected void addResource(Object resource, MultivaluedMap<String, String> properties) {
    engine.addResource(resource);
  }

  protected void registry(Object resource) {
    engine.addResource(resource);
  }

  protected void removeResource(Class<?> resourceClass) {
    engine.removeResource(resourceClass);
  }

  /** Makes the next requests come from this user. */
  protected void startSessionAs(String user) {
    ConversationState.setCurrent(new ConversationState(new Identity(user)));
  }

  /**
   * @return the path of a resource of the social REST API, e.g. {@code /v1/social/profile/settings}
   */
  protected String getURLResource(String resource) {
    return "/v1/social/" + resource;
  }

  protected ContainerResponse service(String method,
                                      String uri,
                                      String baseUri,
                                      MultivaluedMap<String, String> headers,
                                      byte[] data) throws Exception {
    return engine.service(method, uri, baseUri, headers, data, new ByteArrayContainerResponseWriter());
  }

  /**
   * @param environment environment of the request, none used by the engine
   * @param writer      takes the status, headers and body of the answer
   */
  protected ContainerResponse service(String method,
                                      String uri,
                                      String baseUri,
                                      MultivaluedMap<String, String> headers,
                                      byte[] data,
                                      Object environment,
                                      ContainerResponseWriter writer) throws Exception {
    return engine.service(method, uri, baseUri, headers, data, writer);
  }
}
