/*
 * Plain data holder for one label: the object it names, by type and id, its language tag and its
 * text. The no-argument constructor and setters allow filling it field by field, while
 * ProfileLabelService builds it whole with the four-argument constructor.
 */
package org.welvelix.social.core.profilelabel.model;

/**
 * The label of an object (a profile property) in one language.
 */
public class ProfileLabel {

  private String objectType;

  private String objectId;

  /**
   * A language tag, as Locale.toLanguageTag writes it and Locale.forLanguageTag reads it.
   */
  private String language;

  private String label;

  public ProfileLabel() {
  }

  public ProfileLabel(String objectType, String objectId, String language, String label) {
    this.objectType = objectType;
    this.objectId = objectId;
    this.language = language;
    this.label = label;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
