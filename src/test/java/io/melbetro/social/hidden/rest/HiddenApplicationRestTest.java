/*
 * Checks the REST endpoints for hiding and showing applications through MockMvc, with the security
 * filter chain applied and the service replaced by a Mockito mock. Listing is a GET on the
 * collection, hiding is a PUT on the type and name, and showing is a DELETE on the same path. Each
 * operation has a test showing that anonymous calls get 403 and never reach the service, and a
 * test showing that an authenticated user's name is what gets passed to the service. Another test
 * pins how the service's exceptions become status codes and response bodies.
 */
package io.melbetro.social.hidden.rest;

import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.service.HiddenApplicationService;
import io.melbetro.spring.web.security.PortalAuthenticationManager;
import io.melbetro.spring.web.security.WebSecurityConfiguration;

import jakarta.servlet.Filter;

import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureWebMvc;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The context holds only the controller and the authentication manager, and
 * WebSecurityConfiguration supplies the SecurityFilterChain injected below.
 */
@SpringBootTest(classes = { HiddenApplicationRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = WebSecurityConfiguration.class)
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class HiddenApplicationRestTest {

  private static final String REST_PATH     = "/hidden-applications";

  private static final String SIMPLE_USER   = "simple";

  private static final String TEST_PASSWORD = "testPassword";

  private static final String TYPE          = "links";

  private static final String NAME          = "Untitled-1-abc";

  @Autowired
  private SecurityFilterChain filterChain;

  @Autowired
  private WebApplicationContext context;

  // Replaces the service bean in the context, so the controller receives this mock, which each
  // test stubs or verifies.
  @MockitoBean
  private HiddenApplicationService   hiddenApplicationService;

  private MockMvc                    mockMvc;

  // The auto-configured MockMvc is built without filters, so this one is rebuilt from the web
  // context with the chain's filters added explicitly. Without them, anonymous requests would
  // reach the controller instead of being refused with 403.
  @Before
  public void setup() {
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters().toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void getHiddenApplicationsAnonymouslyIsForbidden() throws Exception {
    mockMvc.perform(get(REST_PATH)).andExpect(status().isForbidden());
    // nullable(String.class) matches any string, null included, so never() requires that no
    // listing call happened with any arguments.
    verify(hiddenApplicationService, never()).getHiddenApplications(nullable(String.class), nullable(String.class));
  }

  @Test
  public void getHiddenApplicationsOfTheCurrentUser() throws Exception {
    // The expected title comes from the third constructor argument, while pageTitle is set
    // separately and must also appear in the JSON.
    HiddenApplication hiddenApplication = new HiddenApplication(TYPE, NAME, "Premiers pas", "portal::dw::overview", true);
    hiddenApplication.setPageTitle("Overview");
    // The stub only answers for the user name "simple" and the language "fr". The controller must
    // therefore take the user from the principal and the language from the lang query parameter,
    // or the mock returns its default value.
    when(hiddenApplicationService.getHiddenApplications(SIMPLE_USER, "fr")).thenReturn(List.of(hiddenApplication));

    // Besides the body fields, the response must carry Cache-Control: no-store.
    mockMvc.perform(get(REST_PATH + "?lang=fr").with(testSimpleUser()))
           .andExpect(status().isOk())
           .andExpect(header().string("Cache-Control", "no-store"))
           .andExpect(jsonPath("$[0].type").value(TYPE))
           .andExpect(jsonPath("$[0].name").value(NAME))
           .andExpect(jsonPath("$[0].title").value("Premiers pas"))
           .andExpect(jsonPath("$[0].pageTitle").value("Overview"));
  }

  @Test
  public void hideAnonymouslyIsForbidden() throws Exception {
    mockMvc.perform(put(REST_PATH + "/" + TYPE + "/" + NAME)).andExpect(status().isForbidden());
    verify(hiddenApplicationService, never()).hide(nullable(String.class), nullable(String.class), nullable(String.class));
  }

  @Test
  public void hideForTheCurrentUser() throws Exception {
    mockMvc.perform(put(REST_PATH + "/" + TYPE + "/" + NAME).with(testSimpleUser()))
           .andExpect(status().isNoContent());
    // The path segments and the principal's name must reach the service in the order type, name,
    // user.
    verify(hiddenApplicationService).hide(TYPE, NAME, SIMPLE_USER);
  }

  @Test
  public void hideMapsTheRefusalsOfTheService() throws Exception {
    // Three names trigger three different refusals, so one test can cover each way an exception is
    // mapped.
    doThrow(new IllegalArgumentException("hiddenApplication.hideNotAllowed"))
                                                                             .when(hiddenApplicationService)
                                                                             .hide(TYPE, "notAllowed", SIMPLE_USER);
    doThrow(new IllegalArgumentException("Add-on detail")).when(hiddenApplicationService)
                                                          .hide(TYPE, "addonRefusal", SIMPLE_USER);
    doThrow(new ObjectNotFoundException("")).when(hiddenApplicationService).hide(TYPE, "deleted", SIMPLE_USER);

    mockMvc.perform(put(REST_PATH + "/" + TYPE + "/notAllowed").with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(content().string("hiddenApplication.hideNotAllowed"));

    mockMvc.perform(put(REST_PATH + "/" + TYPE + "/addonRefusal").with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(content().string("The application can't be hidden"));

    // ObjectNotFoundException from the service must map to 404.
    mockMvc.perform(put(REST_PATH + "/" + TYPE + "/deleted").with(testSimpleUser()))
           .andExpect(status().isNotFound());
  }

  @Test
  public void showAnonymouslyIsForbidden() throws Exception {
    mockMvc.perform(delete(REST_PATH + "/" + TYPE + "/" + NAME)).andExpect(status().isForbidden());
    verify(hiddenApplicationService, never()).show(nullable(String.class), nullable(String.class), nullable(String.class));
  }

  @Test
  public void showForTheCurrentUser() throws Exception {
    // Showing is the DELETE counterpart of hiding, and it answers 204 on success.
    mockMvc.perform(delete(REST_PATH + "/" + TYPE + "/" + NAME).with(testSimpleUser()))
           .andExpect(status().isNoContent());
    verify(hiddenApplicationService).show(TYPE, NAME, SIMPLE_USER);
  }

  // Builds an authenticated principal named "simple" with the "users" authority. Every authorised
  // test uses this, and its name is the user the service calls are verified against.
  private RequestPostProcessor testSimpleUser() {
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }

}
