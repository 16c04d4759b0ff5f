/*
 * Exposes the current user's hidden applications over HTTP under /hidden-applications, always
 * acting for the authenticated principal's name rather than a user named in the request. GET lists
 * them in the requested language, PUT on a type and name hides one, and DELETE shows it again. The
 * last two answer 204 with no body. hide turns the service's exceptions into status codes: not
 * found becomes 404, and a refused hide becomes 400 with a plain-text message.
 */
package io.melbetro.social.hidden.rest;

import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.service.HiddenApplicationService;

import java.security.Principal;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists, hides and shows again the applications hidden by the current user.
 */
@RestController
@RequestMapping("/hidden-applications")
public class HiddenApplicationRest {

  private static final String      HIDE_NOT_ALLOWED = "hiddenApplication.hideNotAllowed";

  @Autowired
  private HiddenApplicationService hiddenApplicationService;

  @GetMapping
  public ResponseEntity<List<HiddenApplication>> getHiddenApplications(Principal principal,
                                                                       @RequestParam(name = "lang", required = false) String language) {
    // no-store keeps browsers and proxies from storing the list, since it changes as soon as the
    // user hides or shows an application.
    return ResponseEntity.ok()
                         .cacheControl(CacheControl.noStore())
                         .body(hiddenApplicationService.getHiddenApplications(principal.getName(), language));
  }

  @PutMapping("/{type}/{name}")
  public ResponseEntity<String> hide(Principal principal,
                                     @PathVariable("type") String type,
                                     @PathVariable("name") String name) {
    try {
      hiddenApplicationService.hide(type, name, principal.getName());
      return ResponseEntity.noContent().build();
    } catch (ObjectNotFoundException e) {
      // Both a missing application and one the user can't view end here, so the 404 doesn't tell
      // them apart.
      return ResponseEntity.notFound().build();
    } catch (IllegalArgumentException e) {
      // Only the known code is sent back: any other message may carry an application's detail
      String message = HIDE_NOT_ALLOWED.equals(e.getMessage()) ? HIDE_NOT_ALLOWED : "The application can't be hidden";
      // For example, a message equal to hiddenApplication.hideNotAllowed is sent back as it is,
      // while any other message is replaced by the generic sentence.
      return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body(message);
    }
  }

  @DeleteMapping("/{type}/{name}")
  public ResponseEntity<Void> show(Principal principal,
                                   @PathVariable("type") String type,
                                   @PathVariable("name") String name) {
    // No exception is caught here, so any failure of the service reaches Spring's default error
    // handling.
    hiddenApplicationService.show(type, name, principal.getName());
    return ResponseEntity.noContent().build();
  }

}
