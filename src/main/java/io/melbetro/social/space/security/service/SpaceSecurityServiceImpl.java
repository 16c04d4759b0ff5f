/*
 * Reads, checks and updates space security settings held as space extended properties, and answers
 * permission questions about documents, space management and external members. updateSettings
 * checks rights for each kind of changed setting, lets every SpaceSecuritySettingsPlugin abort a
 * real change of the keep-documents-inside setting, and applies the changed properties through
 * storage. It then audits each differing key from the storage result and notifies the space
 * service. Manager rights come from membership statuses, platform administration or template
 * administration. External member rules depend on portal registration settings fetched lazily from
 * the container.
 */
package io.melbetro.social.space.security.service;

import io.melbetro.portal.security.constant.UserRegistrationType;
import io.melbetro.portal.security.service.SecuritySettingService;
import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.security.SpaceSecurityAudit;
import io.melbetro.social.space.security.exception.SpaceSecurityChangeNotAppliedException;
import io.melbetro.social.space.security.exception.SpaceSecurityRefusedException;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.security.model.SpaceSettingsChange;
import io.melbetro.social.space.security.model.SpaceSettingsChangeResult;
import io.melbetro.social.space.security.plugin.SpaceSecuritySettingsPlugin;
import io.melbetro.social.space.service.SpaceExtendedPropertiesNotifier;
import io.melbetro.social.space.template.service.SpaceTemplateService;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class SpaceSecurityServiceImpl implements SpaceSecurityService, ApplicationContextAware {

  /**
   * Message code carried by every SpaceSecurityRefusedException thrown here.
   */
  public static final String   NOT_ALLOWED_MESSAGE_CODE = "space.security.notAllowed";

  /** Audit source when the change is applied on the space settings. */
  public static final String   SOURCE_SPACE_SETTINGS = "spaceSettings";

  private static final Log     LOG                   =
                                   ExoLogger.getLogger(SpaceSecurityServiceImpl.class);

  private final SpaceStorage         spaceStorage;

  private final SpaceTemplateStorage spaceTemplateStorage;

  private final SpaceTemplateService spaceTemplateService;

  private final SpaceService         spaceService;

  private final UserACL              userAcl;

  /** Lazily retrieved from the container */
  private SecuritySettingService     securitySettingService;

  /**
   * Set by Spring; plugins are looked up from it at each documents-setting change, and a null
   * value means no plugin is called.
   */
  private ApplicationContext         applicationContext;

  public SpaceSecurityServiceImpl(SpaceStorage spaceStorage,
                                  SpaceTemplateStorage spaceTemplateStorage,
                                  SpaceTemplateService spaceTemplateService,
                                  SpaceService spaceService,
                                  UserACL userAcl) {
    this.spaceStorage = spaceStorage;
    this.spaceTemplateStorage = spaceTemplateStorage;
    this.spaceTemplateService = spaceTemplateService;
    this.spaceService = spaceService;
    this.userAcl = userAcl;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public SpaceSecuritySettings getSettings(long spaceId) throws ObjectNotFoundException {
    // No permission check is made here; callers that need one use the overload taking a username.
    return SpaceSecuritySettings.fromProperties(spaceStorage.getSpaceExtendedProperties(spaceId));
  }

  @Override
  public SpaceSecuritySettings getSettings(long spaceId, String username) throws ObjectNotFoundException,
                                                                          IllegalAccessException {
    // Existence is checked before viewing rights, so an unknown space raises
    // ObjectNotFoundException, not a refusal.
    checkCanView(getExistingSpace(spaceId), username);
    return getSettings(spaceId);
  }

  @Override
  public SpaceSecuritySettings getDisplaySettings(Space space) {
    return SpaceSecuritySettings.fromProperties(space == null ? null : space.getExtendedProperties());
  }

  @Override
  public SpaceSecuritySettings getTemplateSettings(long templateId) throws ObjectNotFoundException {
    return SpaceSecuritySettings.fromProperties(spaceTemplateStorage.getTemplateExtendedProperties(templateId));
  }

  @Override
  public void checkCanUpdateSettings(long spaceId, SpaceSecuritySettings changes, String username) throws ObjectNotFoundException,
                                                                                                  IllegalAccessException {
    Space space = getExistingSpace(spaceId);
    // An empty change needs only viewing rights, matching updateSettings, which then just reads
    // the settings.
    if (changes == null || changes.toProperties().isEmpty()) {
      checkCanView(space, username);
    } else {
      checkCanUpdateSettings(space, changes, username);
    }
  }

  @Override
  public SpaceSecuritySettings updateSettings(long spaceId, SpaceSecuritySettings changes, String username) throws ObjectNotFoundException,
                                                                                                            IllegalAccessException {
    Map<String, String> changedProperties = changes == null ? Collections.emptyMap() : changes.toProperties();
    // With nothing to change, nothing is stored, audited or notified.
    if (changedProperties.isEmpty()) {
      return getSettings(spaceId, username);
    }
    Space space = getExistingSpace(spaceId);
    // Rights are checked before any plugin is called or anything is stored.
    checkCanUpdateSettings(space, changes, username);

    // Plugins are notified only when the documents setting actually changes
    SpaceSecuritySettings currentSettings = getSettings(spaceId);
    if (changes.getKeepDocumentsInside() != null
        && !Objects.equals(changes.getKeepDocumentsInside(), currentSettings.getKeepDocumentsInside())) {
      // A plugin exception propagates from here, so storage is left untouched when a plugin
      // refuses.
      beforeDocumentsKeptInsideChange(space, changes.getKeepDocumentsInside(), username);
    }

    SpaceSettingsChangeResult result =
                                     spaceStorage.applySettingsChange(spaceId, new SpaceSettingsChange(changedProperties));
    // Changes are reported from the previous and stored maps returned by storage rather than from
    // currentSettings read earlier.
    reportChanges(spaceId, result, username, SOURCE_SPACE_SETTINGS);
    return SpaceSecuritySettings.fromProperties(result.stored());
  }

  @Override
  public boolean isDocumentsKeptInside(SpaceSecuritySettings settings) {
    return settings != null && settings.isKeepDocumentsInsideOn();
  }

  @Override
  public boolean canManageDocumentsAccess(Space space, SpaceSecuritySettings settings, String username) {
    // Without settings or with access-management limitation off, anyone may manage documents
    // access; otherwise MANAGER or PUBLISHER status or super-manager rights are required.
    if (settings == null || !settings.isLimitAccessManagementOn()) {
      return true;
    }
    if (space == null || StringUtils.isBlank(username)) {
      return false;
    }
    Set<SpaceMembershipStatus> statuses = getMemberStatuses(space.getSpaceId(), username);
    return statuses.contains(SpaceMembershipStatus.MANAGER) || statuses.contains(SpaceMembershipStatus.PUBLISHER)
        || isSuperManager(space, username);
  }

  @Override
  public boolean canManageSpace(Space space, String username) {
    if (space == null || StringUtils.isBlank(username)) {
      return false;
    }
    return getMemberStatuses(space.getSpaceId(), username).contains(SpaceMembershipStatus.MANAGER)
        || isSuperManager(space, username);
  }

  @Override
  public Set<SpaceMembershipStatus> getMemberStatuses(long spaceId, String username) {
    return spaceStorage.getMemberStatuses(spaceId, username);
  }

  @Override
  public Set<String> getCommittedMembers(long spaceId, Collection<String> usernames) {
    return spaceStorage.getMembersAmong(spaceId, usernames);
  }

  @Override
  public boolean isExternalFeatureEnabled() {
    SecuritySettingService settingService = getSecuritySettingService();
    // External users are possible when registration is OPEN or when external-user registration is
    // enabled.
    return settingService.getRegistrationType() == UserRegistrationType.OPEN
        || settingService.isRegistrationExternalUser();
  }

  @Override
  public boolean isExternalMemberAllowed(SpaceSecuritySettings settings) {
    // Externals are allowed unless the feature is enabled and the settings hold an explicit FALSE;
    // a null value counts as allowed.
    return !isExternalFeatureEnabled()
        || settings == null
        || !Boolean.FALSE.equals(settings.getExternalMembersAllowed());
  }

  private Space getExistingSpace(long spaceId) throws ObjectNotFoundException {
    Space space = spaceService.getSpaceById(spaceId);
    if (space == null) {
      throw new ObjectNotFoundException("Space with id " + spaceId + " doesn't exist");
    }
    return space;
  }

  private void checkCanView(Space space, String username) throws IllegalAccessException {
    // A blank username is refused without asking the space service.
    if (StringUtils.isBlank(username) || !spaceService.canViewSpace(space, username)) {
      throw new SpaceSecurityRefusedException(NOT_ALLOWED_MESSAGE_CODE);
    }
  }

  private void checkCanUpdateSettings(Space space,
                                      SpaceSecuritySettings changes,
                                      String username) throws IllegalAccessException {
    // Example: a manager changing only keepDocumentsInside passes, but adding
    // externalMembersAllowed is refused unless that user is a platform administrator; other keys
    // get no extra check here.
    if ((changes.getLimitAccessManagement() != null || changes.getKeepDocumentsInside() != null)
        && !canManageSpace(space, username)) {
      throw new SpaceSecurityRefusedException(NOT_ALLOWED_MESSAGE_CODE);
    }
    if (changes.getExternalMembersAllowed() != null && !isPlatformAdministrator(username)) {
      throw new SpaceSecurityRefusedException(NOT_ALLOWED_MESSAGE_CODE);
    }
  }

  private void beforeDocumentsKeptInsideChange(Space space, boolean newValue, String username) {
    if (applicationContext == null) {
      return;
    }
    // Plugins are called one after another; the first failure is logged and wrapped, and the
    // remaining plugins are not called.
    Map<String, SpaceSecuritySettingsPlugin> plugins =
                                                     applicationContext.getBeansOfType(SpaceSecuritySettingsPlugin.class);
    for (SpaceSecuritySettingsPlugin plugin : plugins.values()) {
      try {
        plugin.beforeDocumentsKeptInsideChange(space, newValue, username);
      } catch (Exception e) {
        LOG.warn("Change of the setting {} of space {} to {} not applied: {} failed",
                 SpaceSecuritySettings.KEEP_DOCUMENTS_INSIDE,
                 space.getId(),
                 newValue,
                 plugin.getClass().getName(),
                 e);
        throw new SpaceSecurityChangeNotAppliedException(e);
      }
    }
  }

  private void reportChanges(long spaceId, SpaceSettingsChangeResult result, String username, String source) {
    // Both maps go through SpaceSecuritySettings so only the known KEYS are compared, each with
    // normalised values.
    SpaceSecuritySettings previousSettings = SpaceSecuritySettings.fromProperties(result.previous());
    SpaceSecuritySettings storedSettings = SpaceSecuritySettings.fromProperties(result.stored());
    Map<String, String> previousValues = previousSettings.toProperties();
    Map<String, String> storedValues = storedSettings.toProperties();
    List<String> changedKeys = new ArrayList<>();
    for (String key : SpaceSecuritySettings.KEYS) {
      if (!Objects.equals(previousValues.get(key), storedValues.get(key))) {
        changedKeys.add(key);
        // One audit entry is written per changed key, with its old and new values.
        SpaceSecurityAudit.settingChanged(spaceId, key, previousValues.get(key), storedValues.get(key), username, source);
      }
    }
    if (!changedKeys.isEmpty()) {
      // The space is read again after storage, and notification happens only when a key changed
      // and the space still exists.
      Space space = spaceService.getSpaceById(spaceId);
      if (space != null) {
        notifyExtendedPropertiesUpdated(space, changedKeys, username);
      }
    }
  }

  private void notifyExtendedPropertiesUpdated(Space space, List<String> changedKeys, String username) {
    // When the space service cannot receive the notification, the change is only logged.
    if (spaceService instanceof SpaceExtendedPropertiesNotifier notifier) {
      notifier.extendedPropertiesUpdated(space, changedKeys, username);
    } else {
      LOG.warn("Change of the settings {} of space {} not reported: {} reports no extended properties change",
               changedKeys,
               space.getId(),
               spaceService.getClass().getName());
    }
  }

  private boolean isSuperManager(Space space, String username) {
    return isPlatformAdministrator(username)
        || spaceTemplateService.isTemplateAdministrator(space.getTemplateId(), username);
  }

  private boolean isPlatformAdministrator(String username) {
    return userAcl.isAdministrator(userAcl.getUserIdentity(username));
  }

  private SecuritySettingService getSecuritySettingService() {
    // Looked up from the container on first use and kept for later calls.
    if (securitySettingService == null) {
      securitySettingService = ExoContainerContext.getService(SecuritySettingService.class);
    }
    return securitySettingService;
  }
}
