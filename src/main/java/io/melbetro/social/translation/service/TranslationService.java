package io.melbetro.social.translation.service;

import io.melbetro.social.translation.model.TranslationField;

import java.util.Locale;
import java.util.Map;

/**
 * The translations of the labels of objects: for an object type (e.g.
 * {@code propertySettingOption}), an object id and a field name, one label per language.
 */
public interface TranslationService {

  /**
   * @return the field's labels by language, empty when it has none
   */
  TranslationField getTranslationField(String objectType, long objectId, String fieldName);

  /** Makes these labels the field's labels, replacing the stored ones. */
  void saveTranslationLabels(String objectType, long objectId, String fieldName, Map<Locale, String> labels);

  /**
   * @return the label in the language of the locale, else the English one, else null
   */
  String getTranslationLabelOrDefault(String objectType, long objectId, String fieldName, Locale locale);
}
