package org.welvelix.social.core.profileproperty;

import java.util.List;

import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The settings of the profile properties, and the properties each user hides from the others.
 */
public interface ProfilePropertyService {

  /** Object type of the labels of the options, in the translations. */
  String OPTION_OBJECT_TYPE = "propertySettingOption";

  /** Field name of the labels of the options, in the translations. */
  String OPTION_FIELD_NAME  = "optionValue";

  /**
   * @return every setting, in display order
   */
  List<ProfilePropertySetting> getPropertySettings();

  /**
   * @return the setting of that property, null if none
   */
  ProfilePropertySetting getProfileSettingByName(String propertyName);

  /**
   * @return the setting of that id, null if none
   */
  ProfilePropertySetting getProfileSettingById(Long id);

  /**
   * @return the setting as stored, holding its id
   */
  ProfilePropertySetting createPropertySetting(ProfilePropertySetting setting);

  /**
   * Stores the setting, its options and their labels; the holders of the property are reindexed
   * when what the index holds of it changes.
   *
   * @return the setting as stored
   */
  ProfilePropertySetting updatePropertySetting(ProfilePropertySetting setting);

  void deleteProfilePropertySetting(Long id);

  /**
   * @return the ids of the settings of the properties the identity hides from other users
   */
  List<Long> getHiddenProfilePropertyIds(long identityId);

  /**
   * @return whether users may hide that property from the others
   */
  boolean isPropertySettingHiddenable(long settingId);

  /**
   * Hides the property of the identity from other users, and reindexes its profile.
   *
   * @throws IllegalArgumentException when the property may not be hidden
   */
  void hidePropertySetting(long identityId, long settingId);

  /**
   * Queues the reindex of every profile holding the property; it runs apart from the caller.
   */
  void reindexPropertyHolders(String propertyName);
}
