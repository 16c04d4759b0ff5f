/*
 * Checks that filling a social profile from an organization user copies the user's profile
 * attributes but leaves out the accountKind attribute. Mocks stand in for the organization
 * service, which hands out a handler whose stub returns the stored profile for "john". The
 * provider is then run on a fresh Profile and both attributes are checked.
 */
package org.welvelix.social.core.identity.provider;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.organization.impl.UserProfileImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class OrganizationIdentityProviderPopulateProfileTest {

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserProfileHandler  userProfileHandler;

  @Test
  public void testPopulateProfileDoesNotCopyTheAccountKindAttribute() throws Exception {
    UserProfileImpl userProfile = new UserProfileImpl("john");
    // The `accountKind` attribute must not be copied onto the social profile
    // properties, unlike other attributes such as `position`.
    userProfile.setAttribute("accountKind", "agent");
    userProfile.setAttribute("position", "Product Manager");

    // The stub answers only for the name "john", so the identity and user below must use the same
    // name.
    Mockito.when(userProfileHandler.findUserProfileByName("john")).thenReturn(userProfile);
    Mockito.when(organizationService.getUserProfileHandler()).thenReturn(userProfileHandler);

    OrganizationIdentityProvider organizationIdentityProvider = new OrganizationIdentityProvider(organizationService);

    Profile profile = new Profile(new Identity("john"));
    organizationIdentityProvider.populateProfile(profile, new UserImpl("john"));

    Assert.assertNull(profile.getProperty("accountKind"));
    // This assertion shows that copying did happen, so the null result above comes from the
    // exclusion and not from an empty profile.
    Assert.assertEquals("Product Manager", profile.getProperty("position"));
  }

}
