/*
 * Exposes one PUT endpoint that passes the posted settings and the caller's name to the settings
 * service, then maps the service's exceptions to responses: an IllegalAccessException becomes a
 * 403 with an empty body, and an IllegalArgumentException becomes a 400 carrying its message. The
 * exception handlers declared here cover this controller's own methods.
 */
package io.melbetro.social.usercard.rest;

import io.melbetro.social.usercard.model.UserCardSettings;
import io.melbetro.social.usercard.service.UserCardSettingService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The user card settings, saved by administrators only.
 */
@RestController
public class UserCardSettingRest {

  private final UserCardSettingService userCardSettingService;

  public UserCardSettingRest(UserCardSettingService userCardSettingService) {
    this.userCardSettingService = userCardSettingService;
  }

  @PutMapping("/user-card/settings")
  @Secured("administrators")
  public void saveSettings(@RequestBody UserCardSettings settings, Principal principal) throws IllegalAccessException {
    // The principal's name is what the service looks up to check administrator rights, so the save
    // is checked a second time, apart from the annotation.
    userCardSettingService.saveSettings(settings, principal.getName());
  }

  /**
   * The status comes from the annotation and the method writes nothing, so the caller sees only
   * the 403.
   */
  @ExceptionHandler(IllegalAccessException.class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  public void forbidden() {
    // No body
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException e) {
    // For an invalid setting value the body is {"message": "userCard.invalidProperty"}, the text
    // the service put in the exception.
    return ResponseEntity.badRequest().body(Collections.singletonMap("message", e.getMessage()));
  }
}
