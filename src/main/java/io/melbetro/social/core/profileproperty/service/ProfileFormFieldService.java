package io.melbetro.social.core.profileproperty.service;

import io.melbetro.social.core.identity.service.AccountKindService;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The profile properties listed on the account form and on the registration screen, read from the
 * settings store at each call rather than from the service's cached list, so that a form follows
 * the settings as they are committed.
 */
@Service
public class ProfileFormFieldService {

  private final ProfileSettingStorage profileSettingStorage;

  private final AccountKindService    accountKindService;

  /**
   * @param identityStorage and
   * @param identityManager the kernel's identity components, which the lists do not read
   */
  public ProfileFormFieldService(ProfileSettingStorage profileSettingStorage,
                                 IdentityStorage identityStorage,
                                 IdentityManager identityManager,
                                 AccountKindService accountKindService) {
    this.profileSettingStorage = profileSettingStorage;
    this.accountKindService = accountKindService;
  }

  /**
   * @return the properties of the account form that the user may edit: those the user's account
   *         kind keeps for administrators are left out
   */
  public List<ProfilePropertySetting> getAccountFormSettings(String userName) throws Exception {
    Set<String> keptFromUser = accountKindService.getPropertiesKeptFromUser(userName);
    return profileSettingStorage.getPropertySettingsListedOnAccountForm()
                                .stream()
                                .filter(setting -> !keptFromUser.contains(setting.getPropertyName()))
                                .toList();
  }

  public List<ProfilePropertySetting> getRegistrationFormSettings() {
    return profileSettingStorage.getPropertySettingsListedOnRegistration();
  }
}
