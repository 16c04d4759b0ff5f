/*
 * Holds one profile property setting as the service layer sees it, and ProfileSettingStorage
 * copies it to and from the stored entity field by field. The stored setting is rebuilt from the
 * database on every read, so changing an instance alters nothing until it is saved again.
 */
package org.welvelix.social.core.profileproperty.model;

import java.util.List;

/**
 * The setting of a profile property: its name and type, whether it is shown, active, editable,
 * multi-valued or a dropdown of options, and the forms it is listed on. A child property (a part of
 * a composite property) names its parent.
 */
public class ProfilePropertySetting {

  /**
   * Null on a setting not saved yet; saveProfilePropertySetting with isNew set ignores this value
   * and returns the setting with the id that storage assigned.
   */
  private Long                        id;

  /**
   * Copied to and from storage as is, with no check that the parent exists.
   */
  private Long                        parentId;

  private String                      propertyName;

  private String                      propertyType;

  private boolean                     visible;

  private boolean                     active;

  private boolean                     editable;

  private boolean                     multiValued;

  private boolean                     dropdownList;

  private boolean                     listedOnAccountForm;

  private boolean                     listedOnRegistration;

  /**
   * Copied to and from storage as is; nothing in the storage class sorts by it or keeps it unique.
   */
  private Long                        order;

  /**
   * On save, null leaves the stored options untouched, while an empty list deletes every stored
   * option of the setting. Options without an id are created, and options with an id are updated.
   */
  private List<ProfilePropertyOption> propertyOptions;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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

  /**
   * On a setting read back from storage, this holds the stored options, each with its id, read by
   * a separate query.
   */
  public List<ProfilePropertyOption> getPropertyOptions() {
    return propertyOptions;
  }

  public void setPropertyOptions(List<ProfilePropertyOption> propertyOptions) {
    this.propertyOptions = propertyOptions;
  }
}
