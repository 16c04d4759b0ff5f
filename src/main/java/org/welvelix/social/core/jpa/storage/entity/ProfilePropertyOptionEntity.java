/*
 * Maps one row of SOC_PROFILE_PROPERTY_OPTIONS. The row holds an option value tied to its setting
 * by the plain numeric SETTING_ID column instead of a JPA association, so loading an option never
 * loads its setting.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * One option of a dropdown profile property; the labels of its value are translations.
 */
@Entity(name = "SocProfilePropertyOptionEntity")
@Table(name = "SOC_PROFILE_PROPERTY_OPTIONS")
public class ProfilePropertyOptionEntity {

  /**
   * The database assigns the id on insert (IDENTITY), so it stays null until the row is persisted,
   * and no setter lets application code choose it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "OPTION_ID")
  private Long   id;

  @Column(name = "SETTING_ID", nullable = false)
  private long   propertySettingId;

  @Column(name = "OPTION_VALUE", nullable = false)
  private String value;

  public Long getId() {
    return id;
  }

  public long getPropertySettingId() {
    return propertySettingId;
  }

  public void setPropertySettingId(long propertySettingId) {
    this.propertySettingId = propertySettingId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
