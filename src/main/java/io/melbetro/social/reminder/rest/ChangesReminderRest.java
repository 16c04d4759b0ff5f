/*
 * Lets the signed-in user read and set the acknowledgement of the changes reminder named in the
 * path. Both endpoints act on the principal's own name and go through ChangesReminderService. Its
 * invalid-name IllegalArgumentException becomes a 400 with the message code.
 */
package io.melbetro.social.reminder.rest;

import io.melbetro.social.reminder.service.ChangesReminderService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Whether the signed-in user has acknowledged a changes reminder.
 */
@RestController
@RequestMapping("/changes-reminder")
public class ChangesReminderRest {

  private final ChangesReminderService changesReminderService;

  public ChangesReminderRest(ChangesReminderService changesReminderService) {
    this.changesReminderService = changesReminderService;
  }

  @GetMapping("/{name}")
  public ResponseEntity<Boolean> isAcknowledged(@PathVariable String name, Principal principal) {
    // no-store keeps browsers and proxies from caching the answer. A GET after the acknowledging
    // PUT therefore reads true rather than a stale false.
    return ResponseEntity.ok()
                         .cacheControl(CacheControl.noStore())
                         .body(changesReminderService.isAcknowledged(principal.getName(), name));
  }

  @PutMapping("/{name}")
  public void acknowledge(@PathVariable String name, Principal principal) {
    changesReminderService.acknowledge(principal.getName(), name);
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException e) {
    // For example, the name Notes_Tree yields {"message": "changesReminder.invalidName"}.
    return ResponseEntity.badRequest().body(Collections.singletonMap("message", e.getMessage()));
  }
}
