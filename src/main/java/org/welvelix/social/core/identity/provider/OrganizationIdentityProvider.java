package org.welvelix.social.core.identity.provider;

import org.springframework.stereotype.Component;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.social.core.identity.model.Profile;

/**
 * Fills the social profile of a user from the organization directory: names, email, and the
 * attributes of the user's directory profile, except the account kind, which the user's groups
 * give.
 */
@Component
public class OrganizationIdentityProvider {

  /** Directory attribute that is not a profile property. */
  private static final String       ACCOUNT_KIND = "accountKind";

  private final OrganizationService organizationService;

  public OrganizationIdentityProvider(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  /** Names and email left unset in the directory are not copied. */
  public void populateProfile(Profile profile, User user) throws Exception {
    if (user.getFirstName() != null) {
      profile.setProperty(Profile.FIRST_NAME, user.getFirstName());
    }
    if (user.getLastName() != null) {
      profile.setProperty(Profile.LAST_NAME, user.getLastName());
    }
    if (user.getEmail() != null) {
      profile.setProperty(Profile.EMAIL, user.getEmail());
    }
    UserProfile userProfile = organizationService.getUserProfileHandler().findUserProfileByName(user.getUserName());
    if (userProfile != null) {
      userProfile.getUserInfoMap().forEach((name, value) -> {
        if (!ACCOUNT_KIND.equals(name)) {
          profile.setProperty(name, value);
        }
      });
    }
  }
}
