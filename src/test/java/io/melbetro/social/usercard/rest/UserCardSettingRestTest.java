/*
 * Tests the PUT /user-card/settings endpoint through MockMvc with the application's security
 * filters applied and UserCardSettingService mocked. The same JSON body is sent anonymously, as a
 * plain user and as an administrator, and only the administrator is expected to reach the service,
 * with the saved settings and username matching the expected values. Two more cases stub the
 * service to throw: an IllegalArgumentException is expected to become a 400 whose JSON message is
 * the exception text, and an IllegalAccessException a 403.
 */
package io.melbetro.social.usercard.rest;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.social.usercard.model.UserCardSettings;
import io.melbetro.social.usercard.service.UserCardSettingService;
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

@SpringBootTest(classes = {
    UserCardSettingRest.class,
    PortalAuthenticationManager.class
})
@ContextConfiguration(classes = { WebSecurityConfiguration.class })
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class UserCardSettingRestTest {

  private static final String    SIMPLE_USER  = "simple";

  private static final String    ADMIN_USER   = "admin";

  private static final String    TEST_PASSWORD      = "testPassword";

  // The JSON mirrors SETTINGS field by field, with displayedPhone null for the null fourth
  // argument; verify and the doThrow stubs compare with equals, so the object the controller
  // builds from this body must equal SETTINGS or the administrator tests fail.
  private static final String    SETTINGS_BODY      =
                                               "{\"firstField\":\"position\",\"secondField\":\"team\",\"thirdField\":\"city\","
                                                  + "\"displayedPhone\":null,\"displayedEmail\":\"workEmail\"}";

  private static final UserCardSettings SETTINGS           =
                                                 new UserCardSettings("position",
                                                                      "team",
                                                                      "city",
                                                                      null,
                                                                      "workEmail");

  @Autowired
  private SecurityFilterChain    filterChain;

  @Autowired
  private WebApplicationContext  context;

  @MockitoBean
  private UserCardSettingService userCardSettingService;

  private MockMvc                mockMvc;

  @Before
  public void setup() {
    // Filters are added by hand because addFilters = false keeps MockMvc from doing so; the
    // anonymous and plain-user 403 results depend on them.
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters()
                                                    .toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void saveSettingsAnonymously() throws Exception {
    // No principal is attached, so the request is anonymous; the test expects 403 rather than 401,
    // and no save.
    mockMvc.perform(put("/user-card/settings").contentType(APPLICATION_JSON).content(SETTINGS_BODY))
           .andExpect(status().isForbidden());

    verify(userCardSettingService, never()).saveSettings(any(), anyString());
  }

  @Test
  public void saveSettingsWithSimpleUser() throws Exception {
    // The users authority alone is not enough here: the test expects 403 and no service call.
    mockMvc.perform(put("/user-card/settings").contentType(APPLICATION_JSON)
                                              .content(SETTINGS_BODY)
                                              .with(testSimpleUser()))
           .andExpect(status().isForbidden());

    verify(userCardSettingService, never()).saveSettings(any(), anyString());
  }

  @Test
  public void saveSettingsWithAdministrator() throws Exception {
    mockMvc.perform(put("/user-card/settings").contentType(APPLICATION_JSON)
                                              .content(SETTINGS_BODY)
                                              .with(testAdminUser()))
           .andExpect(status().isOk());

    // The second argument is admin, the principal's name, because the body holds only the
    // settings.
    verify(userCardSettingService).saveSettings(SETTINGS, "admin");
  }

  @Test
  public void saveSettingsWithInvalidProperty() throws Exception {
    // The stub fires only when the arguments equal SETTINGS and admin; the exception text is then
    // expected verbatim under $.message in a 400 response.
    doThrow(new IllegalArgumentException("userCard.invalidProperty")).when(userCardSettingService)
                                                                     .saveSettings(SETTINGS, "admin");
    mockMvc.perform(put("/user-card/settings").contentType(APPLICATION_JSON)
                                              .content(SETTINGS_BODY)
                                              .with(testAdminUser()))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("userCard.invalidProperty"));
  }

  @Test
  public void saveSettingsWhenServiceRefuses() throws Exception {
    // IllegalAccessException is checked, and Mockito rejects doThrow with a checked exception the
    // method does not declare, so saveSettings must declare it or a supertype; the test expects it
    // to map to 403.
    doThrow(new IllegalAccessException()).when(userCardSettingService)
                                         .saveSettings(SETTINGS, "admin");
    mockMvc.perform(put("/user-card/settings").contentType(APPLICATION_JSON)
                                              .content(SETTINGS_BODY)
                                              .with(testAdminUser()))
           .andExpect(status().isForbidden());
  }

  private RequestPostProcessor testSimpleUser() {
    // Carries only the users authority, which the endpoint refuses.
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }

  private RequestPostProcessor testAdminUser() {
    // Adds administrators next to users; this is the pairing the endpoint accepts in
    // saveSettingsWithAdministrator.
    return user(ADMIN_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"),
                                                                new SimpleGrantedAuthority("administrators"));
  }
}
