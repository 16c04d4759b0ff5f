/*
 * Reacts to profile property setting events by asking ProfilePropertyService to reindex property
 * holders for the setting's property name, which lets stored data that depends on the setting's
 * options be refreshed.
 */
package org.welvelix.social.core.listeners;

import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

public class ProfilePropertySettingOptionTranslationListener extends Listener<Object, ProfilePropertySetting> {

  private final ProfilePropertyService profilePropertyService;

  public ProfilePropertySettingOptionTranslationListener(ProfilePropertyService profilePropertyService) {
    this.profilePropertyService = profilePropertyService;
  }

  @Override
  public void onEvent(Event<Object, ProfilePropertySetting> event) {
    ProfilePropertySetting propertySetting = event.getData();
    // Events with no data attached are ignored, so no reindex is triggered.
    if (propertySetting != null) {
      profilePropertyService.reindexPropertyHolders(propertySetting.getPropertyName());
    }
  }

}
