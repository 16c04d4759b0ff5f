/*
 * Exposes a PUT endpoint that saves the signed-in user's home page. The plain-text body and the
 * principal's name go to UserHomePageService. Its exceptions become HTTP statuses:
 * IllegalAccessException gives an empty 403, and IllegalArgumentException gives a 400 whose JSON
 * body carries the message code.
 */
package io.melbetro.social.navigation.rest;

import io.melbetro.social.navigation.service.UserHomePageService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The signed-in user's navigation settings.
 */
@RestController
@RequestMapping("/navigation/settings")
public class NavigationConfigurationRest {

  private final UserHomePageService userHomePageService;

  public NavigationConfigurationRest(UserHomePageService userHomePageService) {
    this.userHomePageService = userHomePageService;
  }

  /** Saves the home page of the caller; the body is the page URI as plain text. */
  @PutMapping(path = "/home", consumes = MediaType.TEXT_PLAIN_VALUE)
  public void saveUserHomePage(@RequestBody String uri, Principal principal) throws IllegalAccessException {
    // The user is always the principal, so a caller can set only their own home page. The URI is
    // not checked here but by the service.
    userHomePageService.saveUserHomePage(principal.getName(), uri);
  }

  @ExceptionHandler(IllegalAccessException.class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  public void forbidden() {
    // No body
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException e) {
    return ResponseEntity.badRequest().body(Collections.singletonMap("message", e.getMessage()));
  }
}
