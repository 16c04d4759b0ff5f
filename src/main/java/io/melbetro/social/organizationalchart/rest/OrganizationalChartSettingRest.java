/*
 * Saves the settings of one organizational chart application over PUT. The path id, the JSON
 * Settings body and the principal's name go to OrganizationalChartSettingService. Its exceptions
 * map to statuses: IllegalAccessException to an empty 403, and IllegalArgumentException to a 400
 * carrying the message code.
 */
package io.melbetro.social.organizationalchart.rest;

import io.melbetro.social.organizationalchart.service.OrganizationalChartSettingService;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The settings of an organizational chart application.
 */
@RestController
public class OrganizationalChartSettingRest {

  /** The request body. */
  public record Settings(String centerUser, boolean hasHeaderTitle) {
  }

  private final OrganizationalChartSettingService organizationalChartSettingService;

  public OrganizationalChartSettingRest(OrganizationalChartSettingService organizationalChartSettingService) {
    this.organizationalChartSettingService = organizationalChartSettingService;
  }

  @PutMapping("/organizational-chart/{id}/settings")
  public void saveSettings(@PathVariable String id, @RequestBody Settings settings, Principal principal) throws IllegalAccessException {
    // A JSON null or missing centerUser arrives here as null. The service takes that to mean
    // centering on the viewer and removes the stored center user.
    organizationalChartSettingService.saveSettings(id, settings.centerUser(), settings.hasHeaderTitle(), principal.getName());
  }

  @ExceptionHandler(IllegalAccessException.class)
  @ResponseStatus(HttpStatus.FORBIDDEN)
  public void forbidden() {
    // No body
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException e) {
    // For example, a centerUser of "john" is not numeric, so the reply is a 400 with {"message":
    // "organizationalChart.invalidCenterUser"}.
    return ResponseEntity.badRequest().body(Collections.singletonMap("message", e.getMessage()));
  }
}
