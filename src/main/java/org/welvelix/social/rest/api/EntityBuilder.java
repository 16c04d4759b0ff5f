/*
 * Converts social model objects into REST entities, and property-setting entities back into the
 * model. Profile building filters by viewer: the owner and administrators get every property,
 * while others lose any property whose setting is not visible or that the owner hid. The three
 * user-card fields take their property names from global settings. The static service fields are
 * shared by all callers and filled by their getters on the first call that needs them. Property
 * settings convert both ways, and a form flag missing on input falls back to the stored setting.
 */
package org.welvelix.social.rest.api;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.usercard.service.UserCardSettingServiceImpl;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profilelabel.ProfileLabelService;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.rest.entity.ActivityEntity;
import org.welvelix.social.rest.entity.DataEntity;
import org.welvelix.social.rest.entity.ProfileEntity;
import org.welvelix.social.rest.entity.ProfilePropertySettingEntity;
import org.welvelix.social.rest.entity.SpaceEntity;

/**
 * Builds the entities of the REST API from the social model. Its services are looked up in the
 * current container at first use.
 */
public class EntityBuilder {

  /** The {@code expand} value embedding the poster of an activity instead of its identity id. */
  public static final String POSTER_EXPAND = "poster";

  /**
   * Read only through getProfilePropertyService, since it stays null until the first profile is
   * built.
   */
  private static ProfilePropertyService profilePropertyService;

  private static SettingService         settingService;

  private static UserACL                userACL;

  private static OrganizationService    organizationService;

  private EntityBuilder() {
  }

  /**
   * The profile's owner and the administrators see every property; other users don't see the
   * properties the owner hides, nor the properties whose setting is not visible.
   *
   * @param restPath path of the request, unused
   * @param expand   fields to expand, unused
   */
  public static ProfileEntity buildEntityProfile(Profile profile, String restPath, String expand) {
    Identity identity = profile.getIdentity();
    ConversationState state = ConversationState.getCurrent();
    // With no conversation state there is no viewer, so seesAll is false and the caller is
    // filtered like any other user.
    org.welvelix.services.security.Identity viewer = state == null ? null : state.getIdentity();
    // Ownership compares the viewer's user id with the identity's remote id, which holds the user
    // name.
    boolean seesAll = viewer != null
        && (Objects.equals(viewer.getUserId(), identity.getRemoteId()) || getUserACL().isAdministrator(viewer));
    // Hidden ids are fetched only when filtering applies; the identity id must parse as a long, or
    // parseLong throws NumberFormatException.
    List<Long> hiddenIds = seesAll ? List.of() : getProfilePropertyService().getHiddenProfilePropertyIds(Long.parseLong(identity.getId()));
    ProfileEntity entity = new ProfileEntity();
    entity.setId(identity.getId());
    entity.setUsername(identity.getRemoteId());
    entity.setFullname(profile.getFullName());
    // A profile without email shows the directory's.
    entity.setEmail(profile.getProperty(Profile.EMAIL) == null ? directoryEmail(identity.getRemoteId())
                                                               : shown(profile, Profile.EMAIL, seesAll, hiddenIds));
    // Position goes through the same visibility check as every other property, so another user may
    // get null here.
    entity.setPosition(shown(profile, "position", seesAll, hiddenIds));
    // Objects.toString turns a hidden or missing value into an empty string, so the three card
    // fields are never null. With no global setting, the fields show position, team and city.
    entity.setPrimaryProperty(Objects.toString(shown(profile, cardField(UserCardSettingServiceImpl.FIRST_FIELD_SETTING, "position"), seesAll, hiddenIds), ""));
    entity.setSecondaryProperty(Objects.toString(shown(profile, cardField(UserCardSettingServiceImpl.SECOND_FIELD_SETTING, "team"), seesAll, hiddenIds), ""));
    entity.setThirdProperty(Objects.toString(shown(profile, cardField(UserCardSettingServiceImpl.THIRD_FIELD_SETTING, "city"), seesAll, hiddenIds), ""));
    return entity;
  }

  /**
   * A form flag left out of the entity keeps the stored setting's value, or is false for a new
   * setting.
   */
  public static ProfilePropertySetting buildProfilePropertySettingFromEntity(ProfilePropertySettingEntity entity,
                                                                             ProfilePropertyService profilePropertyService) {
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
    setting.setOrder(entity.getOrder());
    setting.setPropertyOptions(entity.getPropertyOptions());
    Boolean listedOnAccountForm = entity.getListedOnAccountForm();
    Boolean listedOnRegistration = entity.getListedOnRegistration();
    // The stored setting is read only when a flag is missing and the entity has an id; a new
    // setting skips the lookup. For example, id 5 with listedOnAccountForm true and
    // listedOnRegistration null takes registration from stored setting 5.
    if ((listedOnAccountForm == null || listedOnRegistration == null) && entity.getId() != null) {
      // This profilePropertyService is the parameter, which shadows the static field, so the
      // caller's service is used.
      ProfilePropertySetting stored = profilePropertyService.getProfileSettingById(entity.getId());
      if (stored != null) {
        listedOnAccountForm = listedOnAccountForm == null ? stored.isListedOnAccountForm() : listedOnAccountForm;
        listedOnRegistration = listedOnRegistration == null ? stored.isListedOnRegistration() : listedOnRegistration;
      }
    }
    // Boolean.TRUE.equals maps a flag still null, because it is new or has no stored setting, to
    // false.
    setting.setListedOnAccountForm(Boolean.TRUE.equals(listedOnAccountForm));
    setting.setListedOnRegistration(Boolean.TRUE.equals(listedOnRegistration));
    return setting;
  }

  /**
   * @param objectType object type of the setting's labels
   */
  public static ProfilePropertySettingEntity buildEntityProfilePropertySetting(ProfilePropertySetting setting,
                                                                               ProfilePropertyService profilePropertyService,
                                                                               String objectType) {
    ProfilePropertySettingEntity entity = new ProfilePropertySettingEntity();
    entity.setId(setting.getId());
    entity.setParentId(setting.getParentId());
    entity.setPropertyName(setting.getPropertyName());
    entity.setPropertyType(setting.getPropertyType());
    entity.setVisible(setting.isVisible());
    entity.setActive(setting.isActive());
    entity.setEditable(setting.isEditable());
    entity.setMultiValued(setting.isMultiValued());
    entity.setDropdownList(setting.isDropdownList());
    // Only a saved setting is asked whether it can be hidden; one without an id reports false.
    entity.setHiddenable(setting.getId() != null && profilePropertyService.isPropertySettingHiddenable(setting.getId()));
    entity.setListedOnAccountForm(setting.isListedOnAccountForm());
    entity.setListedOnRegistration(setting.isListedOnRegistration());
    entity.setOrder(setting.getOrder());
    entity.setPropertyOptions(setting.getPropertyOptions());
    // The label service is optional; without it, or without an id, labels stay unset.
    ProfileLabelService profileLabelService = CommonsUtils.getService(ProfileLabelService.class);
    if (profileLabelService != null && setting.getId() != null) {
      entity.setLabels(profileLabelService.findLabelByObjectTypeAndObjectId(objectType, String.valueOf(setting.getId())));
    }
    return entity;
  }

  /**
   * @return the property's value as text, null when the profile has none or the viewer may not see
   *         it
   */
  private static String shown(Profile profile, String propertyName, boolean seesAll, List<Long> hiddenIds) {
    // A missing value returns before any setting lookup, so absent properties cost nothing.
    Object value = profile.getProperty(propertyName);
    if (value == null) {
      return null;
    }
    if (!seesAll) {
      // The setting is looked up by property name on each call; a property with no setting is
      // always shown.
      ProfilePropertySetting setting = getProfilePropertyService().getProfileSettingByName(propertyName);
      if (setting != null && (!setting.isVisible() || hiddenIds.contains(setting.getId()))) {
        return null;
      }
    }
    return String.valueOf(value);
  }

  /**
   * @return the property shown in that field of the user cards, as the administrators chose it
   */
  private static String cardField(String settingName, String defaultProperty) {
    // The global context makes this choice the same for every viewer.
    SettingValue<?> value = getSettingService().get(Context.GLOBAL, UserCardSettingServiceImpl.USER_CARD_SCOPE, settingName);
    // A missing setting and a setting with a null value both fall back to the default property.
    return value == null || value.getValue() == null ? defaultProperty : String.valueOf(value.getValue());
  }

  private static String directoryEmail(String userName) {
    try {
      // An unknown user gives a null email rather than an error.
      User user = getOrganizationService().getUserHandler().findUserByName(userName);
      return user == null ? null : user.getEmail();
    } catch (Exception e) {
      // Directory failures are rethrown unchecked, so a profile cannot be built while the
      // directory is down.
      throw new IllegalStateException("Organization directory unavailable", e);
    }
  }

  private static ProfilePropertyService getProfilePropertyService() {
    // A null result from the container is not cached, so the lookup is retried on the next call.
    if (profilePropertyService == null) {
      profilePropertyService = ExoContainerContext.getService(ProfilePropertyService.class);
    }
    return profilePropertyService;
  }

  private static SettingService getSettingService() {
    if (settingService == null) {
      settingService = ExoContainerContext.getService(SettingService.class);
    }
    return settingService;
  }

  private static UserACL getUserACL() {
    if (userACL == null) {
      userACL = ExoContainerContext.getService(UserACL.class);
    }
    return userACL;
  }

  private static OrganizationService getOrganizationService() {
    if (organizationService == null) {
      organizationService = ExoContainerContext.getService(OrganizationService.class);
    }
    return organizationService;
  }
  /**
   * @param membershipList name of a space's membership list ({@code member}, {@code manager},
   *          {@code pending}...), in any case
   * @return the status whose rows make up that list; MEMBER for any other name
   */
  public static SpaceMembershipStatus toMembershipStatus(String membershipList) {
    // lowerCase returns null for null, which the null case catches; Locale.ROOT keeps the
    // lowercasing the same in every locale. For example, "Manager" gives MANAGER.
    return switch (StringUtils.lowerCase(membershipList, Locale.ROOT)) {
      case "manager" -> SpaceMembershipStatus.MANAGER;
      case "publisher" -> SpaceMembershipStatus.PUBLISHER;
      case "redactor" -> SpaceMembershipStatus.REDACTOR;
      case "invited" -> SpaceMembershipStatus.INVITED;
      case "pending" -> SpaceMembershipStatus.PENDING;
      case "ignored" -> SpaceMembershipStatus.IGNORED;
      // Both null and unknown names, such as "members", give MEMBER.
      case null, default -> SpaceMembershipStatus.MEMBER;
    };
  }

  public static SpaceEntity buildEntityFromSpace(Space space) {
    // Only the id, display name, pretty name and description are exposed.
    SpaceEntity entity = new SpaceEntity(space.getId());
    entity.put("displayName", space.getDisplayName());
    entity.put("prettyName", space.getPrettyName());
    entity.put("description", space.getDescription());
    return entity;
  }

  /**
   * @param expand comma-separated relations to embed: {@value #POSTER_EXPAND} gives the poster's id,
   *          user name and full name instead of its identity id
   */
  public static ActivityEntity buildEntityFromActivity(ExoSocialActivity activity, String expand) {
    ActivityEntity entity = new ActivityEntity();
    entity.put("id", activity.getId());
    entity.put("title", activity.getTitle());
    // Each comma and each space separates tokens, and runs of them count as one, so "stream,
    // poster" yields poster. The match is exact, so "Poster" does not expand.
    if (expand != null && Arrays.asList(StringUtils.split(expand, ", ")).contains(POSTER_EXPAND)) {
      // Expansion costs one identity lookup per activity.
      Identity poster = CommonsUtils.getService(IdentityManager.class).getIdentity(activity.getPosterId());
      DataEntity posterEntity = new DataEntity();
      posterEntity.put("id", poster.getId());
      posterEntity.put("username", poster.getRemoteId());
      posterEntity.put("fullname", poster.getProfile().getFullName());
      entity.put("poster", posterEntity);
    } else {
      // Without expansion the poster field carries only the identity id.
      entity.put("poster", activity.getPosterId());
    }
    ActivityStream stream = activity.getActivityStream();
    DataEntity streamEntity = new DataEntity();
    // The stream type is the enum constant's name in lower case, using Locale.ROOT.
    streamEntity.put("type", stream.getType().name().toLowerCase(Locale.ROOT));
    streamEntity.put("id", stream.getPrettyId());
    entity.put("activityStream", streamEntity);
    // postedTime is read as epoch milliseconds and written as an ISO-8601 UTC instant; for
    // example, 0 gives 1970-01-01T00:00:00Z.
    entity.put("createDate", Instant.ofEpochMilli(activity.getPostedTime()).toString());
    return entity;
  }
}
