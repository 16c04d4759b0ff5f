/*
 * Implements the translation service on TranslationDAO rows. Reading turns each row's language tag
 * back into a Locale. Saving deletes every stored row of the field, then creates one row per map
 * entry. The default lookup tries the locale's language first and falls back to English.
 */
package io.melbetro.social.translation.service;

import io.melbetro.social.translation.dao.TranslationDAO;
import io.melbetro.social.translation.entity.TranslationEntity;
import io.melbetro.social.translation.model.TranslationField;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Keeps the labels in the database, one row per language, under the language tag.
 */
@Service
public class TranslationServiceImpl implements TranslationService {

  private final TranslationDAO translationDAO;

  public TranslationServiceImpl(TranslationDAO translationDAO) {
    this.translationDAO = translationDAO;
  }

  @Override
  public TranslationField getTranslationField(String objectType, long objectId, String fieldName) {
    Map<Locale, String> labels = new HashMap<>();
    translationDAO.findLabels(objectType, objectId, fieldName)
                  .forEach(label -> labels.put(Locale.forLanguageTag(label.getLanguage()), label.getLabel()));
    TranslationField field = new TranslationField();
    field.setLabels(labels);
    return field;
  }

  @Override
  public void saveTranslationLabels(String objectType, long objectId, String fieldName, Map<Locale, String> labels) {
    // All rows are deleted before any are inserted, so a language left out of the map loses its
    // label. With an empty map, the field ends up with no labels at all.
    translationDAO.findLabels(objectType, objectId, fieldName).forEach(translationDAO::delete);
    labels.forEach((locale, label) -> {
      TranslationEntity entity = new TranslationEntity();
      entity.setObjectType(objectType);
      entity.setObjectId(objectId);
      entity.setFieldName(fieldName);
      entity.setLanguage(locale.toLanguageTag());
      entity.setLabel(label);
      translationDAO.create(entity);
    });
  }

  @Override
  public String getTranslationLabelOrDefault(String objectType, long objectId, String fieldName, Locale locale) {
    Map<Locale, String> labels = getTranslationField(objectType, objectId, fieldName).getLabels();
    // Only the language part of the locale is matched. For fr-CA the lookup key is the locale for
    // fr, so a label stored under fr-CA itself is missed and the English one is returned. A null
    // locale goes straight to English.
    String label = locale == null ? null : labels.get(Locale.forLanguageTag(locale.getLanguage()));
    return label == null ? labels.get(Locale.ENGLISH) : label;
  }
}
