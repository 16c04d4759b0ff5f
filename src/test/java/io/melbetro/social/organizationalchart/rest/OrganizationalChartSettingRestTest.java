/*
 * Tests the endpoint that saves organizational chart settings. Each PUT goes through MockMvc with
 * the application's real security filter chain in front and a Mockito mock in place of the
 * settings service. Every request targets chart 125 with the same JSON body. The tests check how
 * the controller maps authentication, the path id, the body fields and the caller's name onto one
 * service call, and how service exceptions become HTTP statuses.
 */
package io.melbetro.social.organizationalchart.rest;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.social.organizationalchart.service.OrganizationalChartSettingService;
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
 * The context holds only the controller, the authentication manager and the web security
 * configuration. Automatic filter registration is off, so security applies only because setup adds
 * the chain's filters itself.
 */
@SpringBootTest(classes = { OrganizationalChartSettingRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = WebSecurityConfiguration.class)
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class OrganizationalChartSettingRestTest { // NOSONAR

  private static final String           SIMPLE_USER             = "simple";

  private static final String           TEST_PASSWORD           = "testPassword";

  private static final String           SETTINGS_URL            = "/organizational-chart/125/settings";

  // These values must line up with every stub and verification: the service expects "125" from the
  // path, "12" and true from the body, then the caller's name. Changing a constant means changing
  // each saveSettings expectation.
  private static final String           SETTINGS_BODY           = "{\"centerUser\":\"12\",\"hasHeaderTitle\":true}";

  @Autowired
  private SecurityFilterChain           filterChain;

  @Autowired
  private WebApplicationContext         context;

  @MockitoBean
  private OrganizationalChartSettingService organizationalChartSettingService;

  private MockMvc                       mockMvc;

  @Before
  public void setup() {
    // The anonymous test's 403 depends on these filters rejecting the request before it reaches
    // the controller.
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters().toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void saveSettingsAnonymously() throws Exception {
    mockMvc.perform(put(SETTINGS_URL).contentType(APPLICATION_JSON).content(SETTINGS_BODY))
           .andExpect(status().isForbidden());
    // Any matchers make this fail if the service is reached with any arguments at all, not just
    // the expected ones.
    verify(organizationalChartSettingService, never()).saveSettings(anyString(), anyString(), anyBoolean(), anyString());
  }

  @Test
  public void saveSettingsForTheCaller() throws Exception {
    mockMvc.perform(put(SETTINGS_URL).contentType(APPLICATION_JSON)
                                     .content(SETTINGS_BODY)
                                     .with(testSimpleUser()))
           .andExpect(status().isOk());
    // The fourth argument comes from the authenticated principal, since the body has no user
    // field.
    verify(organizationalChartSettingService).saveSettings("125", "12", true, SIMPLE_USER);
  }

  @Test
  public void saveSettingsWhenNotAllowed() throws Exception {
    // An IllegalAccessException from the service must surface as 403. That is the same status the
    // filters give anonymous callers, so the status alone does not show which layer refused.
    doThrow(new IllegalAccessException()).when(organizationalChartSettingService)
                                         .saveSettings("125", "12", true, SIMPLE_USER);
    mockMvc.perform(put(SETTINGS_URL).contentType(APPLICATION_JSON)
                                     .content(SETTINGS_BODY)
                                     .with(testSimpleUser()))
           .andExpect(status().isForbidden());
  }

  @Test
  public void saveSettingsWithInvalidValue() throws Exception {
    doThrow(new IllegalArgumentException("organizationalChart.invalidCenterUser")).when(organizationalChartSettingService)
                                                                                  .saveSettings("125", "12", true, SIMPLE_USER);
    // An IllegalArgumentException maps to 400, and its message key is returned unchanged in the
    // message field of the JSON error body.
    mockMvc.perform(put(SETTINGS_URL).contentType(APPLICATION_JSON)
                                     .content(SETTINGS_BODY)
                                     .with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("organizationalChart.invalidCenterUser"));
  }

  private RequestPostProcessor testSimpleUser() {
    // The principal is placed in the security context directly, so the password is never checked.
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }
}
