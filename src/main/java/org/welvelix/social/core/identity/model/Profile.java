package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile of an identity: its properties by name.
 */
public class Profile {

  public static final String        FIRST_NAME = "firstName";

  public static final String        LAST_NAME  = "lastName";

  public static final String        EMAIL      = "email";

  private final Identity            identity;

  private final Map<String, Object> properties = new HashMap<>();

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /** A null value removes the property. */
  public void setProperty(String name, Object value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * @return the first and last names, else the remote id of the identity
   */
  public String getFullName() {
    String fullName = (String.valueOf(properties.getOrDefault(FIRST_NAME, "")) + " "
        + properties.getOrDefault(LAST_NAME, "")).trim();
    return fullName.isEmpty() ? identity.getRemoteId() : fullName;
  }
}
