// Stand-in for the platform's UserHandler of the organization directory.
package org.welvelix.services.organization;

public interface UserHandler {

  boolean authenticate(String userName, String password) throws Exception;

  /** @return the user, null if none */
  User findUserByName(String userName) throws Exception;
}
