package org.welvelix.social.core.space.model;

/**
 * A space: a group of users sharing content, identified by its pretty name, joined as its
 * registration allows.
 */
public class Space {

  /** Registration: anyone may join. */
  public static final String OPEN       = "open";

  /** Registration: a request to join waits for a manager's validation. */
  public static final String VALIDATION = "validation";

  private String             id;

  private String             prettyName;

  private String             registration;

  private String[]           invitedUsers;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public void setPrettyName(String prettyName) {
    this.prettyName = prettyName;
  }

  public String getRegistration() {
    return registration;
  }

  public void setRegistration(String registration) {
    this.registration = registration;
  }

  /**
   * @return the users invited to join the space
   */
  public String[] getInvitedUsers() {
    return invitedUsers;
  }

  public void setInvitedUsers(String[] invitedUsers) {
    this.invitedUsers = invitedUsers;
  }
}
