// Stand-in for the platform's UserProfileImpl: a user's profile attributes, in memory.
package org.welvelix.services.organization.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.welvelix.services.organization.UserProfile;

public class UserProfileImpl implements UserProfile {

  private final String              userName;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  public UserProfileImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  @Override
  public Map<String, String> getUserInfoMap() {
    return attributes;
  }
}
