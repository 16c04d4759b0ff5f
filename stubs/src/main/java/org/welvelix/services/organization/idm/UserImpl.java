// Stand-in for the platform's UserImpl: a user of the organization directory, with names and email.
package org.welvelix.services.organization.idm;

import org.welvelix.services.organization.User;

/**
 * Unlike the platform's user, this stub holds no password, creation date or last-login date.
 */
public class UserImpl implements User {

  private final String userName;

  private String       firstName;

  private String       lastName;

  private String       email;

  public UserImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
