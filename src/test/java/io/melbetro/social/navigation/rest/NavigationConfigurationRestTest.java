/*
 * Checks the PUT endpoint that saves the caller's home page URI, sent as a plain-text body, with
 * the security filter chain applied through MockMvc. Both services the controller depends on are
 * mocks; only the home page service is stubbed and verified here. The tests cover an anonymous
 * refusal, a successful save for the principal, and how the service's two exception types become
 * 403 and 400 responses.
 */
package io.melbetro.social.navigation.rest;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.portal.navigation.service.NavigationConfigurationService;
import io.melbetro.social.navigation.service.UserHomePageService;
import io.melbetro.spring.web.security.PortalAuthenticationManager;
import io.melbetro.spring.web.security.WebSecurityConfiguration;

import jakarta.servlet.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureWebMvc;
import org.springframework.http.MediaType;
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
 * As in the other controller tests, the context holds only this controller and the authentication
 * manager, and WebSecurityConfiguration provides the SecurityFilterChain.
 */
@SpringBootTest(classes = { NavigationConfigurationRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = WebSecurityConfiguration.class)
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class NavigationConfigurationRestTest {

  private static final String           SIMPLE_USER   = "simple";

  private static final String           TEST_PASSWORD = "testPassword";

  private static final String           HOME_URI      = "/portal/s/12";

  @Autowired
  private SecurityFilterChain           filterChain;

  @Autowired
  private WebApplicationContext         context;

  // The controller needs this bean, but no test here stubs or verifies it.
  @MockitoBean
  private NavigationConfigurationService navigationConfigurationService;

  @MockitoBean
  private UserHomePageService           userHomePageService;

  private MockMvc                       mockMvc;

  // The auto-configured MockMvc omits filters, so the chain's filters are added here to make the
  // security rules apply.
  @Before
  public void setup() {
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters().toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void saveUserHomePageAnonymously() throws Exception {
    // The URI is sent as the raw request body, declared as text/plain, not as JSON.
    mockMvc.perform(put("/navigation/settings/home").contentType(MediaType.TEXT_PLAIN).content(HOME_URI))
           .andExpect(status().isForbidden());
    // The anonymous request must be stopped by the security chain before any save.
    verify(userHomePageService, never()).saveUserHomePage(anyString(), anyString());
  }

  @Test
  public void saveUserHomePageForTheCaller() throws Exception {
    mockMvc.perform(put("/navigation/settings/home").contentType(MediaType.TEXT_PLAIN)
                                                    .content(HOME_URI)
                                                    .with(testSimpleUser()))
           .andExpect(status().isOk());
    verify(userHomePageService).saveUserHomePage(SIMPLE_USER, HOME_URI);
  }

  @Test
  public void saveUserHomePageWhenNotAllowed() throws Exception {
    // Mockito only lets doThrow raise a checked exception that the stubbed method declares, so
    // saveUserHomePage declares one that IllegalAccessException satisfies. The controller must
    // turn it into 403.
    doThrow(new IllegalAccessException()).when(userHomePageService).saveUserHomePage(SIMPLE_USER, HOME_URI);

    mockMvc.perform(put("/navigation/settings/home").contentType(MediaType.TEXT_PLAIN)
                                                    .content(HOME_URI)
                                                    .with(testSimpleUser()))
           .andExpect(status().isForbidden());
  }

  @Test
  public void saveUserHomePageWithInvalidUri() throws Exception {
    // The stub is tied to the body "x", so only that request triggers the invalid-URI refusal.
    doThrow(new IllegalArgumentException("navigation.home.invalidUri")).when(userHomePageService)
                                                                       .saveUserHomePage(SIMPLE_USER, "x");

    mockMvc.perform(put("/navigation/settings/home").contentType(MediaType.TEXT_PLAIN)
                                                    .content("x")
                                                    .with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("navigation.home.invalidUri"));
  }

  // Produces the authenticated principal "simple" with the "users" authority, whose name is the
  // one expected in saveUserHomePage.
  private RequestPostProcessor testSimpleUser() {
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }

}
