/*
 * Maps one row of SOC_PROFILE_PROPERTY_SETTINGS. The row holds a named profile property with its
 * type, boolean flags for where and how it is shown or edited, an optional parent id and a display
 * order. No association to options is mapped: option rows refer back through their own SETTING_ID
 * column.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The stored setting of a profile property; its options are rows of their own.
 */
@Entity(name = "SocProfileSettingEntity")
@Table(name = "SOC_PROFILE_PROPERTY_SETTINGS")
public class ProfilePropertySettingEntity {

  /**
   * Generated by the database on insert; null before the first persist, and there is no setter.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "SETTING_ID")
  private Long    id;

  /**
   * A plain nullable id column rather than a mapped association, so a setting may be stored
   * without a parent and resolving the parent takes a separate lookup.
   */
  @Column(name = "PARENT_ID")
  private Long    parentId;

  /**
   * Unique and non-null in the schema. Storing a second setting with the same name is rejected by
   * the database, not by this class.
   */
  @Column(name = "PROPERTY_NAME", nullable = false, unique = true)
  private String  propertyName;

  @Column(name = "PROPERTY_TYPE")
  private String  propertyType;

  /**
   * The flags are primitives on non-null columns, so every flag of a new entity is false until it
   * is set.
   */
  @Column(name = "VISIBLE", nullable = false)
  private boolean visible;

  @Column(name = "ACTIVE", nullable = false)
  private boolean active;

  @Column(name = "EDITABLE", nullable = false)
  private boolean editable;

  @Column(name = "MULTI_VALUED", nullable = false)
  private boolean multiValued;

  @Column(name = "DROPDOWN_LIST", nullable = false)
  private boolean dropdownList;

  @Column(name = "LISTED_ON_ACCOUNT_FORM", nullable = false)
  private boolean listedOnAccountForm;

  @Column(name = "LISTED_ON_REGISTRATION", nullable = false)
  private boolean listedOnRegistration;

  /**
   * A nullable wrapper, unlike the flags, so a setting can be stored with no order at all.
   */
  @Column(name = "PROPERTY_ORDER")
  private Long    order;

  public Long getId() {
    return id;
  }

  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getPropertyType() {
    return propertyType;
  }

  public void setPropertyType(String propertyType) {
    this.propertyType = propertyType;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean isMultiValued() {
    return multiValued;
  }

  public void setMultiValued(boolean multiValued) {
    this.multiValued = multiValued;
  }

  public boolean isDropdownList() {
    return dropdownList;
  }

  public void setDropdownList(boolean dropdownList) {
    this.dropdownList = dropdownList;
  }

  public boolean isListedOnAccountForm() {
    return listedOnAccountForm;
  }

  public void setListedOnAccountForm(boolean listedOnAccountForm) {
    this.listedOnAccountForm = listedOnAccountForm;
  }

  public boolean isListedOnRegistration() {
    return listedOnRegistration;
  }

  public void setListedOnRegistration(boolean listedOnRegistration) {
    this.listedOnRegistration = listedOnRegistration;
  }

  public Long getOrder() {
    return order;
  }

  public void setOrder(Long order) {
    this.order = order;
  }
}
