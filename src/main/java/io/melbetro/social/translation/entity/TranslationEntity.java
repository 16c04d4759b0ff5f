/*
 * Stores one row for each object type, object id, field name and language. The row holds the label
 * that TranslationServiceImpl reads back under the Locale parsed from the language column.
 */
package io.melbetro.social.translation.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The label of one field of an object in one language.
 */
@Entity(name = "SocTranslationEntity")
@Table(name = "SOC_TRANSLATIONS")
public class TranslationEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "TRANSLATION_ID")
  private Long   id;

  @Column(name = "OBJECT_TYPE", nullable = false)
  private String objectType;

  @Column(name = "OBJECT_ID", nullable = false)
  private long   objectId;

  @Column(name = "FIELD_NAME", nullable = false)
  private String fieldName;

  /**
   * Holds the tag produced by Locale.toLanguageTag. Nothing in this entity stops two rows of the
   * same field from sharing a language.
   */
  @Column(name = "LANGUAGE", nullable = false)
  private String language;

  /**
   * This is the only nullable column. A label longer than 2000 characters does not fit it.
   */
  @Column(name = "LABEL", length = 2000)
  private String label;

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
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
