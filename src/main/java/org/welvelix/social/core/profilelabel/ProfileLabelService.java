/*
 * Reads and writes the labels of a profile object through the translation service. Each label is
 * keyed by the object type, the object id parsed as a long and the fixed field "label". A read
 * turns each locale entry into a ProfileLabel carrying its language tag, sorted by that tag. A
 * save builds a single locale map from the given labels and passes it on in one call.
 */
package org.welvelix.social.core.profilelabel;

import io.melbetro.social.translation.service.TranslationService;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.profilelabel.model.ProfileLabel;

/**
 * The labels of profile objects by language, kept as the translations of their {@code label} field.
 * Object ids are numeric.
 */
@Service
public class ProfileLabelService {

  private static final String      LABEL_FIELD = "label";

  private final TranslationService translationService;

  public ProfileLabelService(TranslationService translationService) {
    this.translationService = translationService;
  }

  /**
   * @return the object's labels, by language tag
   */
  public List<ProfileLabel> findLabelByObjectTypeAndObjectId(String objectType, String objectId) {
    // An object id that isn't numeric fails here with a NumberFormatException, before any
    // translation is read.
    return translationService.getTranslationField(objectType, Long.parseLong(objectId), LABEL_FIELD)
                             .getLabels()
                             .entrySet()
                             .stream()
                             .map(label -> new ProfileLabel(objectType, objectId, label.getKey().toLanguageTag(), label.getValue()))
                             .sorted(Comparator.comparing(ProfileLabel::getLanguage))
                             .toList();
  }

  /** Makes these labels the object's labels. */
  public void saveLabels(String objectType, String objectId, List<ProfileLabel> labels) {
    // Labels without a language or a text are dropped. When two labels share a language the later
    // one is kept: en "Job" followed by en "Role" saves "Role".
    Map<Locale, String> byLanguage = labels.stream()
                                           .filter(label -> label.getLanguage() != null && label.getLabel() != null)
                                           .collect(Collectors.toMap(label -> Locale.forLanguageTag(label.getLanguage()),
                                                                     ProfileLabel::getLabel,
                                                                     (first, second) -> second));
    translationService.saveTranslationLabels(objectType, Long.parseLong(objectId), LABEL_FIELD, byLanguage);
  }
}
