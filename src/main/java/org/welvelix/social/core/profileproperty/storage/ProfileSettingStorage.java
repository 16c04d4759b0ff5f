/*
 * Maps profile property settings and their options between the JPA entities behind two DAOs and
 * the model objects. Each setting converted by toSetting triggers one more query for its options,
 * so listing n settings costs n + 1 reads. Saving writes the setting first and then makes the
 * stored options match the given list, so the options can use the setting's id, which is new for a
 * created setting. Deleting goes the other way: options first, then the setting.
 */
package org.welvelix.social.core.profileproperty.storage;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The profile property settings and their options in the database. Every read goes to the store.
 */
@Component
public class ProfileSettingStorage {

  private final ProfilePropertySettingDAO settingDAO;

  private final ProfilePropertyOptionDAO  optionDAO;

  public ProfileSettingStorage(ProfilePropertySettingDAO settingDAO, ProfilePropertyOptionDAO optionDAO) {
    this.settingDAO = settingDAO;
    this.optionDAO = optionDAO;
  }

  public List<ProfilePropertySetting> getPropertySettings() {
    // One option query per setting follows from toSetting, so this grows with the number of
    // settings.
    return settingDAO.findAll().stream().map(this::toSetting).toList();
  }

  public List<ProfilePropertySetting> getPropertySettingsListedOnAccountForm() {
    return settingDAO.findListedOnAccountForm().stream().map(this::toSetting).toList();
  }

  public List<ProfilePropertySetting> getPropertySettingsListedOnRegistration() {
    return settingDAO.findListedOnRegistration().stream().map(this::toSetting).toList();
  }

  /**
   * @return the setting with its options, null if none
   */
  public ProfilePropertySetting getProfileSettingById(long id) {
    ProfilePropertySettingEntity entity = settingDAO.find(id);
    // A missing id gives null rather than an exception, unlike an update through
    // saveProfilePropertySetting.
    return entity == null ? null : toSetting(entity);
  }

  /**
   * Saves the setting and, when it holds a list of options, makes the stored options that list:
   * options without an id are added, the others updated, the stored ones left out deleted.
   *
   * @return the setting as stored, holding its id and its options' ids
   */
  public ProfilePropertySetting saveProfilePropertySetting(ProfilePropertySetting setting, boolean isNew) {
    // For a new setting the given id is ignored. For an update the stored entity is loaded so that
    // the DAO update works on the persisted row.
    ProfilePropertySettingEntity entity = isNew ? new ProfilePropertySettingEntity() : settingDAO.find(setting.getId());
    if (entity == null) {
      throw new IllegalArgumentException("No profile property setting of id " + setting.getId());
    }
    entity.setParentId(setting.getParentId());
    entity.setPropertyName(setting.getPropertyName());
    entity.setPropertyType(setting.getPropertyType());
    entity.setVisible(setting.isVisible());
    entity.setActive(setting.isActive());
    entity.setEditable(setting.isEditable());
    entity.setMultiValued(setting.isMultiValued());
    entity.setDropdownList(setting.isDropdownList());
    entity.setListedOnAccountForm(setting.isListedOnAccountForm());
    entity.setListedOnRegistration(setting.isListedOnRegistration());
    entity.setOrder(setting.getOrder());
    // The entity returned by create carries the generated id, which saveOptions and toSetting
    // need, so the reassignment matters.
    entity = isNew ? settingDAO.create(entity) : settingDAO.update(entity);
    // Null means leave the options alone. An empty list is not null and falls through to delete
    // them all.
    if (setting.getPropertyOptions() != null) {
      saveOptions(entity.getId(), setting.getPropertyOptions());
    }
    // The options are read back from the store, so the result carries the ids of newly created
    // options.
    return toSetting(entity);
  }

  /**
   * @param limit 0 for every option from the offset
   */
  public List<ProfilePropertyOption> getProfilePropertyOptions(long settingId, int offset, int limit) {
    return optionDAO.findBySettingId(settingId, offset, limit).stream().map(ProfileSettingStorage::toOption).toList();
  }

  /** Deletes the setting and its options. */
  public void deleteProfilePropertySetting(long id) {
    // Options are removed before the setting they point to. This runs even when no setting has
    // that id, and a missing setting is then silently skipped.
    optionDAO.findBySettingId(id, 0, 0).forEach(optionDAO::delete);
    ProfilePropertySettingEntity entity = settingDAO.find(id);
    if (entity != null) {
      settingDAO.delete(entity);
    }
  }

  private void saveOptions(long settingId, List<ProfilePropertyOption> options) {
    // Keyed by id, so each option kept in the list can be taken out of the map. Whatever is left
    // at the end is the set of options to delete.
    Map<Long, ProfilePropertyOptionEntity> stored = optionDAO.findBySettingId(settingId, 0, 0)
                                                             .stream()
                                                             .collect(Collectors.toMap(ProfilePropertyOptionEntity::getId,
                                                                                       Function.identity()));
    for (ProfilePropertyOption option : options) {
      // remove both finds and claims the stored entity. An id that is unknown, belongs to another
      // setting or appears twice in the list yields null, so a new option is created for it. For
      // example, stored ids {1, 2, 3} and a list [id 2, no id] update 2, create one option, and
      // delete 1 and 3.
      ProfilePropertyOptionEntity entity = option.getId() == null ? null : stored.remove(option.getId());
      if (entity == null) {
        entity = new ProfilePropertyOptionEntity();
        entity.setPropertySettingId(settingId);
        // Only the value is written to the entity; the translations map of the option is not
        // copied.
        entity.setValue(option.getValue());
        optionDAO.create(entity);
      } else {
        entity.setValue(option.getValue());
        optionDAO.update(entity);
      }
    }
    // Runs after all creates and updates, deleting the stored options the list left out.
    stored.values().forEach(optionDAO::delete);
  }

  private ProfilePropertySetting toSetting(ProfilePropertySettingEntity entity) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(entity.getId());
    setting.setParentId(entity.getParentId());
    setting.setPropertyName(entity.getPropertyName());
    setting.setPropertyType(entity.getPropertyType());
    setting.setVisible(entity.isVisible());
    setting.setActive(entity.isActive());
    setting.setEditable(entity.isEditable());
    setting.setMultiValued(entity.isMultiValued());
    setting.setDropdownList(entity.isDropdownList());
    setting.setListedOnAccountForm(entity.isListedOnAccountForm());
    setting.setListedOnRegistration(entity.isListedOnRegistration());
    setting.setOrder(entity.getOrder());
    // Offset 0 and limit 0 read every option of the setting, one query per conversion.
    setting.setPropertyOptions(getProfilePropertyOptions(entity.getId(), 0, 0));
    return setting;
  }

  /**
   * The translations of the resulting option stay null.
   */
  private static ProfilePropertyOption toOption(ProfilePropertyOptionEntity entity) {
    ProfilePropertyOption option = new ProfilePropertyOption();
    option.setId(entity.getId());
    option.setPropertySettingId(entity.getPropertySettingId());
    option.setValue(entity.getValue());
    return option;
  }
}
