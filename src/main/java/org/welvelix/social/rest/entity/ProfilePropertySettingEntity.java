/*
 * Carries one profile property setting between the REST layer and its clients as a plain bean of
 * fields with getters and setters, holding no logic of its own. Its boxed fields (the ids, the
 * order and the two form flags) stay null until set, while the six primitive flags read false
 * until set. The label and option lists are kept as the very list objects passed in.
 */
package org.welvelix.social.rest.entity;

import java.util.List;

import org.welvelix.social.core.profilelabel.model.ProfileLabel;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;

/**
 * A profile property setting as the REST API sends and takes it. The two form flags are objects: a
 * client that leaves one out (null) keeps the stored value.
 */
public class ProfilePropertySettingEntity {

  /**
   * Boxed, so it is null until set, and unboxing it then throws a NullPointerException.
   */
  private Long                        id;

  /**
   * Also null until set, unlike the primitive flags below.
   */
  private Long                        parentId;

  private String                      propertyName;

  private String                      propertyType;

  /**
   * This and the five flags after it are primitives: each reads false until set, so an unset flag
   * and one set to false look the same.
   */
  private boolean                     visible;

  private boolean                     active;

  private boolean                     editable;

  private boolean                     multiValued;

  private boolean                     dropdownList;

  private boolean                     hiddenable;

  private Boolean                     listedOnAccountForm;

  private Boolean                     listedOnRegistration;

  /**
   * Boxed like the ids, so it is null when no order was set.
   */
  private Long                        order;

  /**
   * The setter stores the list it is given, not a copy, so later changes to that list show through
   * this entity; the option list works the same way.
   */
  private List<ProfileLabel>          labels;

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

  public boolean isHiddenable() {
    return hiddenable;
  }

  public void setHiddenable(boolean hiddenable) {
    this.hiddenable = hiddenable;
  }

  public Boolean getListedOnAccountForm() {
    return listedOnAccountForm;
  }

  public void setListedOnAccountForm(Boolean listedOnAccountForm) {
    this.listedOnAccountForm = listedOnAccountForm;
  }

  public Boolean getListedOnRegistration() {
    return listedOnRegistration;
  }

  public void setListedOnRegistration(Boolean listedOnRegistration) {
    this.listedOnRegistration = listedOnRegistration;
  }

  public Long getOrder() {
    return order;
  }

  public void setOrder(Long order) {
    this.order = order;
  }

  public List<ProfileLabel> getLabels() {
    return labels;
  }

  public void setLabels(List<ProfileLabel> labels) {
    this.labels = labels;
  }

  public List<ProfilePropertyOption> getPropertyOptions() {
    return propertyOptions;
  }

  public void setPropertyOptions(List<ProfilePropertyOption> propertyOptions) {
    this.propertyOptions = propertyOptions;
  }
}
