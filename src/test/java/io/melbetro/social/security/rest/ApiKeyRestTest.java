/*
 * Tests the POST /apiKey endpoint through MockMvc with the application's security filters in place
 * and ApiKeyService replaced by a Mockito mock. One test stubs the service for user john and
 * checks that the response body is the stubbed value. The other sends the method emailChange and
 * expects a 403 with no service call at all. Both requests run as an authenticated john holding
 * the users authority.
 */
package io.melbetro.social.security.rest;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.spring.web.security.PortalAuthenticationManager;
import io.melbetro.spring.web.security.WebSecurityConfiguration;
import io.melbetro.web.security.service.ApiKeyService;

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
 * Only the controller, the authentication manager and the security configuration are loaded, so
 * every other dependency of the controller must be supplied as a mock bean below.
 */
@SpringBootTest(classes = {
    ApiKeyRest.class,
    PortalAuthenticationManager.class
})
@ContextConfiguration(classes = { WebSecurityConfiguration.class })
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class ApiKeyRestTest {

  private static final String USERNAME = "john";

  private MockMvc               mockMvc;

  @Autowired
  private SecurityFilterChain    filterChain;

  @Autowired
  private WebApplicationContext  context;

  @MockitoBean
  private ApiKeyService           apiKeyService;

  @Before
  public void setup() {
    // With addFilters = false, MockMvc registers no filters of its own, so the filters of the
    // configured SecurityFilterChain are added by hand here; without them the requests would skip
    // security and the 403 expectation could not hold.
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters()
                                                    .toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void testGetPasswordWithACodeOfTheAccount() throws Throwable {
    // Mockito matches these four arguments by equality, so if the controller passed another
    // username, method, code or a true flag, the mock would return null and the check for the body
    // secret would fail.
    when(apiKeyService.getPassword(USERNAME, "email", "123456", false)).thenReturn("secret");

    mockMvc.perform(post("/apiKey").contentType(APPLICATION_FORM_URLENCODED)
                                   .param("method", "email")
                                   .param("code", "123456")
                                   .with(testUser()))
           .andExpect(status().isOk())
           .andExpect(content().string("secret"));
  }

  @Test
  public void testGetPasswordRefusesAMethodThatDoesNotProveTheAccount() throws Throwable {
    // The request is well formed and authenticated, so the expected 403 has to come from the
    // method value emailChange being refused, not from missing credentials.
    mockMvc.perform(post("/apiKey").contentType(APPLICATION_FORM_URLENCODED)
                                   .param("method", "emailChange")
                                   .param("code", "123456:someone@example.org")
                                   .with(testUser()))
           .andExpect(status().isForbidden());

    // Checking that the mock was never called with any arguments shows the refusal happens before
    // the service is reached, not after it fails.
    verify(apiKeyService, never()).getPassword(anyString(),
                                               anyString(),
                                               anyString(),
                                               anyBoolean());
  }

  // The request carries no username parameter, so the john expected by the stub can only reach the
  // controller through this authenticated principal.
  private RequestPostProcessor testUser() {
    return user(USERNAME).authorities(new SimpleGrantedAuthority("users"));
  }

}
