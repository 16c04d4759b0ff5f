package org.welvelix.social.rest.entity;

/**
 * A user's profile as the REST API sends it; the primary, secondary and third properties are the
 * fields of the user card, empty when the viewer may not see them.
 */
public class ProfileEntity {

  private String id;

  private String username;

  private String fullname;

  private String email;

  private String position;

  private String primaryProperty;

  private String secondaryProperty;

  private String thirdProperty;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFullname() {
    return fullname;
  }

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public String getPrimaryProperty() {
    return primaryProperty;
  }

  public void setPrimaryProperty(String primaryProperty) {
    this.primaryProperty = primaryProperty;
  }

  public String getSecondaryProperty() {
    return secondaryProperty;
  }

  public void setSecondaryProperty(String secondaryProperty) {
    this.secondaryProperty = secondaryProperty;
  }

  public String getThirdProperty() {
    return thirdProperty;
  }

  public void setThirdProperty(String thirdProperty) {
    this.thirdProperty = thirdProperty;
  }
}
