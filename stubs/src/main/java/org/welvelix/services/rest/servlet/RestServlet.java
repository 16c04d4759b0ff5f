// Stand-in for the platform's REST servlet: serves the program's JAX-RS resources (Spring beans with @Path) under /rest/.
package org.welvelix.services.rest.servlet;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;

import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.rest.impl.MultivaluedMapImpl;
import org.welvelix.services.rest.impl.RestEngine;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Hands each request to the REST engine with the ConversationState of the signed-in user: the
 * identity the IdentityRegistry holds for that user, else a new one; each runs in a request of the
 * program's container.
 */
public class RestServlet extends HttpServlet {

  private static final long             serialVersionUID = 1L;

  private final transient ApplicationContext context;

  private final transient IdentityRegistry   identityRegistry;

  private final transient RestEngine         engine           = new RestEngine();

  private transient PortalContainer          container;

  RestServlet(ApplicationContext context, IdentityRegistry identityRegistry) {
    this.context = context;
    this.identityRegistry = identityRegistry;
  }

  @Override
  public void init() {
    context.getBeansWithAnnotation(Path.class).values().forEach(engine::addResource);
    container = context.getBean(PortalContainer.class);
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
    Collections.list(request.getHeaderNames()).forEach(name -> headers.put(name, Collections.list(request.getHeaders(name))));
    String base = request.getContextPath() + request.getServletPath();
    String query = request.getQueryString();
    String uri = request.getRequestURI().substring(base.length()) + (query == null ? "" : "?" + query);
    Principal principal = request.getUserPrincipal();
    if (principal != null) {
      Identity identity = identityRegistry.getIdentity(principal.getName());
      ConversationState.setCurrent(new ConversationState(identity == null ? new Identity(principal.getName()) : identity));
    }
    RequestLifeCycle.begin(container);
    try {
      engine.service(request.getMethod(), uri, base, headers, request.getInputStream().readAllBytes(), answer -> {
        response.setStatus(answer.getStatus());
        answer.getStringHeaders().forEach((name, values) -> values.forEach(value -> response.addHeader(name, value)));
        return response.getOutputStream();
      }, request);
    } finally {
      RequestLifeCycle.end();
      ConversationState.setCurrent(null);
    }
  }

  /** Maps the servlet to /rest/ in the program. */
  @Configuration
  static class Registration {

    @Bean
    ServletRegistrationBean<RestServlet> restServlet(ApplicationContext context, IdentityRegistry identityRegistry) {
      return new ServletRegistrationBean<>(new RestServlet(context, identityRegistry), "/rest/*");
    }
  }
}
