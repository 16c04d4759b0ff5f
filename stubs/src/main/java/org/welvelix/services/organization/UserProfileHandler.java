// Stand-in for the platform's UserProfileHandler of the organization directory.
package org.welvelix.services.organization;

public interface UserProfileHandler {

  /** @return the user's profile, null if none was saved */
  UserProfile findUserProfileByName(String userName) throws Exception;

  void saveUserProfile(UserProfile profile, boolean broadcast) throws Exception;
}
