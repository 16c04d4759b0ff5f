/*
 * Serves the profile fields of the external registration form. The token is first verified as an
 * external-registration token, and a failure returns 401. Each registration form setting then
 * becomes a RegistrationFieldEntity holding its name, type and a label chosen for the request's
 * locale. The three services are field-injected, and labels are looked up once per field.
 */
package io.melbetro.social.security.rest;

import io.melbetro.social.core.profileproperty.service.ProfileFormFieldService;
import io.melbetro.social.security.rest.model.RegistrationFieldEntity;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.welvelix.social.core.profilelabel.ProfileLabelService;
import org.welvelix.social.core.profilelabel.model.ProfileLabel;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.web.login.recovery.PasswordRecoveryService;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What the registration screen of an invited external user shows; the invitation's token is the
 * caller's credential.
 */
@RestController
public class LoginRest {

  /** Type of the tokens of the invitations to register. */
  private static final String     REGISTRATION_TOKEN_TYPE = "external-registration";

  @Autowired
  private PasswordRecoveryService passwordRecoveryService;

  @Autowired
  private ProfileFormFieldService profileFormFieldService;

  @Autowired
  private ProfileLabelService     profileLabelService;

  /**
   * @return the profile properties listed on registration, as the store holds them, labelled in the
   *         request's language (else English, else by name); 401 for a token that is not valid
   */
  @GetMapping("/registration/fields")
  public ResponseEntity<List<RegistrationFieldEntity>> getRegistrationFields(HttpServletRequest request,
                                                                           @RequestParam("token") String token) {
    // A null result means the token did not verify for this type. Nothing is read before this
    // check passes.
    if (passwordRecoveryService.verifyToken(token, REGISTRATION_TOKEN_TYPE) == null) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
    Locale locale = request.getLocale() == null ? Locale.ENGLISH : request.getLocale();
    return ResponseEntity.ok(profileFormFieldService.getRegistrationFormSettings()
                                                    .stream()
                                                    .map(setting -> new RegistrationFieldEntity(setting.getPropertyName(),
                                                                                                setting.getPropertyType(),
                                                                                                label(setting, locale)))
                                                    .toList());
  }

  private String label(ProfilePropertySetting setting, Locale locale) {
    // Labels are keyed by the object type profileProperty and the setting's id as a string, so
    // each field costs one lookup.
    List<ProfileLabel> labels = profileLabelService.findLabelByObjectTypeAndObjectId("profileProperty", String.valueOf(setting.getId()));
    // Picks the first label in the request's language, else the first English one, else the
    // property name. For a German request with only English and French labels, the English one
    // wins. With no labels, jobTitle stays jobTitle. Only the language code is compared, so a
    // fr-CA request matches fr labels.
    return labels.stream()
                 .filter(label -> label.getLanguage().equals(locale.getLanguage()))
                 .findFirst()
                 .or(() -> labels.stream().filter(label -> label.getLanguage().equals(Locale.ENGLISH.getLanguage())).findFirst())
                 .map(ProfileLabel::getLabel)
                 .orElse(setting.getPropertyName());
  }
}
