package org.welvelix.social.core.profileproperty.model;

import java.util.Map;

/**
 * One option of a dropdown profile property: its value, and the labels of the value by language
 * ({@code en}, {@code fr}...) as a form posts them.
 */
public class ProfilePropertyOption {

  private Long                id;

  private Long                propertySettingId;

  private String              value;

  private Map<String, String> translations;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getPropertySettingId() {
    return propertySettingId;
  }

  public void setPropertySettingId(Long propertySettingId) {
    this.propertySettingId = propertySettingId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Map<String, String> getTranslations() {
    return translations;
  }

  public void setTranslations(Map<String, String> translations) {
    this.translations = translations;
  }
}
