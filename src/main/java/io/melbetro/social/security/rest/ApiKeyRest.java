/*
 * Returns the signed-in user's API key password as plain text. The request is a POSTed form naming
 * a second-factor method and its code, and the principal's name goes to ApiKeyService with them.
 * An IllegalAccessException from the service becomes an empty 403.
 */
package io.melbetro.social.security.rest;

import io.melbetro.web.security.service.ApiKeyService;

import java.security.Principal;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Hands the signed-in user's API key password out against a second-factor code.
 */
@RestController
public class ApiKeyRest {

  /** Its codes prove a new e-mail address, not the account. */
  private static final String EMAIL_CHANGE_METHOD = "emailChange";

  private final ApiKeyService apiKeyService;

  public ApiKeyRest(ApiKeyService apiKeyService) {
    this.apiKeyService = apiKeyService;
  }

  @PostMapping(path = "/apiKey", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
  public ResponseEntity<String> getPassword(@RequestParam String method,
                                            @RequestParam String code,
                                            Principal principal) throws IllegalAccessException {
    // Refused with an empty 403 before the service is called, so no code of this method ever
    // reaches it.
    if (EMAIL_CHANGE_METHOD.equals(method)) {
      return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
    }
    // The user is always the principal, so a caller can obtain only their own password.
    return ResponseEntity.ok(apiKeyService.getPassword(principal.getName(), method, code, false));
  }

  @ExceptionHandler(IllegalAccessException.class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  public void forbidden() {
    // No body
  }
}
