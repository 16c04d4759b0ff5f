package io.melbetro.social.translation.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The labels of one field of an object, by language.
 */
public class TranslationField {

  private Map<Locale, String> labels = new HashMap<>();

  public Map<Locale, String> getLabels() {
    return labels;
  }

  public void setLabels(Map<Locale, String> labels) {
    this.labels = labels;
  }
}
