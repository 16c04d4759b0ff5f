/*
 * Tests the endpoints that read and record a caller's acknowledgement of a named changes reminder.
 * GET and PUT requests run through MockMvc with the real security filter chain in front and the
 * reminder service mocked. For both reading and acknowledging, there is one test each for an
 * anonymous caller, a normal call and a name the service rejects. In every stub and verification
 * here, the service gets the caller's name first and the reminder name from the path second.
 */
package io.melbetro.social.reminder.rest;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.social.reminder.service.ChangesReminderService;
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
 * Only the controller and the authentication pieces are loaded. Automatic filters are off, so the
 * security chain runs solely through the filters added in setup.
 */
@SpringBootTest(classes = { ChangesReminderRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = WebSecurityConfiguration.class)
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@RunWith(SpringRunner.class)
public class ChangesReminderRestTest { // NOSONAR

  private static final String          SIMPLE_USER      = "simple";

  private static final String          TEST_PASSWORD    = "testPassword";

  private static final String          REMINDER         = "notes-tree";

  @Autowired
  private SecurityFilterChain          filterChain;

  @Autowired
  private WebApplicationContext        context;

  @MockitoBean
  private ChangesReminderService       changesReminderService;

  private MockMvc                      mockMvc;

  @Before
  public void setup() {
    // Without these filters, the anonymous tests would not see the 403 they expect before the
    // controller is reached.
    mockMvc = MockMvcBuilders.webAppContextSetup(context)
                             .addFilters(filterChain.getFilters().toArray(new Filter[0]))
                             .build();
  }

  @Test
  public void isAcknowledgedAnonymously() throws Exception {
    mockMvc.perform(get("/changes-reminder/" + REMINDER)).andExpect(status().isForbidden());
    // Verifying no call with any arguments proves the request was stopped before the service.
    verify(changesReminderService, never()).isAcknowledged(anyString(), anyString());
  }

  @Test
  public void isAcknowledgedReadsTheCallerValue() throws Exception {
    // The stub matches only these exact arguments in this order; any other call returns the mock's
    // default false. For example, calling with the reminder first and the user second would answer
    // false and fail the "true" content check.
    when(changesReminderService.isAcknowledged(SIMPLE_USER, REMINDER)).thenReturn(true);
    // The body must be the bare boolean text, and the response must carry Cache-Control no-store.
    mockMvc.perform(get("/changes-reminder/" + REMINDER).with(testSimpleUser()))
           .andExpect(status().isOk())
           .andExpect(header().string("Cache-Control", "no-store"))
           .andExpect(content().string("true"));
  }

  @Test
  public void isAcknowledgedWithInvalidName() throws Exception {
    // "bad" is just a name the stub rejects. Real validation lives in the mocked service, so this
    // test checks only the mapping to 400 and that the message key is passed through.
    when(changesReminderService.isAcknowledged(SIMPLE_USER, "bad")).thenThrow(new IllegalArgumentException("changesReminder.invalidName"));
    mockMvc.perform(get("/changes-reminder/bad").with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("changesReminder.invalidName"));
  }

  @Test
  public void acknowledgeAnonymously() throws Exception {
    // The PUT carries no body; the reminder name travels only in the path.
    mockMvc.perform(put("/changes-reminder/" + REMINDER)).andExpect(status().isForbidden());
    verify(changesReminderService, never()).acknowledge(anyString(), anyString());
  }

  @Test
  public void acknowledgeForTheCaller() throws Exception {
    mockMvc.perform(put("/changes-reminder/" + REMINDER).with(testSimpleUser())).andExpect(status().isOk());
    // Only the 200 status is checked. The verification shows the name from the principal, not from
    // the request, is passed as the first argument.
    verify(changesReminderService).acknowledge(SIMPLE_USER, REMINDER);
  }

  @Test
  public void acknowledgeWithInvalidName() throws Exception {
    // doThrow is needed here because acknowledge is stubbed as a void call, unlike isAcknowledged
    // above.
    doThrow(new IllegalArgumentException("changesReminder.invalidName")).when(changesReminderService).acknowledge(SIMPLE_USER, "bad");
    mockMvc.perform(put("/changes-reminder/bad").with(testSimpleUser()))
           .andExpect(status().isBadRequest())
           .andExpect(jsonPath("$.message").value("changesReminder.invalidName"));
  }

  private RequestPostProcessor testSimpleUser() {
    // A single "users" authority is granted, and the password is never checked because the
    // principal goes into the security context directly.
    return user(SIMPLE_USER).password(TEST_PASSWORD).authorities(new SimpleGrantedAuthority("users"));
  }
}
