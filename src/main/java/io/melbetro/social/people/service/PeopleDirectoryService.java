package io.melbetro.social.people.service;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.DirectoryGroup;
import io.melbetro.social.people.model.PeopleDirectoryAttribute;
import io.melbetro.social.people.model.PeopleDirectoryAttributeValue;
import io.melbetro.social.people.model.PeopleDirectoryEditorGroups;
import io.melbetro.social.people.model.PeopleDirectoryFilter;
import io.melbetro.social.people.model.PeopleDirectoryGroup;
import io.melbetro.social.people.model.PeopleDirectoryPage;
import io.melbetro.social.translation.service.TranslationService;
import io.melbetro.social.user.plugin.UserAclPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.ModelObject;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.jpa.search.ProfileIndexingServiceConnector;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads and normalizes the parameters of a People Directory portlet.
 *
 * <p>Every operation takes the portlet's raw preference and runtime values and returns a newly
 * normalized value. The labels of the dropdown values are resolved at read time for the requested
 * locale, while the search runs on the indexed values.</p>
 */
@Service
public class PeopleDirectoryService {
  public static final int           DEFAULT_PAGE_SIZE               = 12;

  public static final int           MIN_PAGE_SIZE                   = 1;

  public static final int           MAX_PAGE_SIZE                   = 50;

  public static final int           MAX_HEADER_LENGTH               = 150;

  public static final String        EMPTY_HEADER_TRANSLATIONS       = "{}";

  public static final String        PAGE_SIZE_OUT_OF_RANGE_MESSAGE  = "peopleDirectory.pageSize.outOfRange";

  public static final String        HEADER_TRANSLATIONS_INVALID_MESSAGE = "peopleDirectory.headerTranslations.invalid";

  public static final String        HEADER_TOO_LONG_MESSAGE         = "peopleDirectory.header.tooLong";

  public static final int           MAX_ATTRIBUTES                  = 10;

  public static final int           MAX_VALUES_PER_ATTRIBUTE        = 20;

  public static final int           MAX_VALUE_LENGTH                = 150;

  public static final int           MAX_ATTRIBUTE_VALUES_SUGGESTED  = 50;

  public static final int           MAX_LIMIT                       = 100;

  public static final String        EMPTY_JSON_OBJECT               = "{}";

  public static final String        UNKNOWN_ATTRIBUTE_MESSAGE       = "peopleDirectory.unknownAttribute";

  public static final String        ATTRIBUTE_FILTER_INVALID_MESSAGE = "peopleDirectory.attributeFilter.invalid";

  public static final String        TOO_MANY_ATTRIBUTES_MESSAGE     = "peopleDirectory.attributeFilter.tooManyAttributes";

  public static final String        TOO_MANY_VALUES_MESSAGE         = "peopleDirectory.attributeFilter.tooManyValues";

  public static final String        VALUE_TOO_LONG_MESSAGE          = "peopleDirectory.attributeFilter.valueTooLong";

  public static final String        INVALID_RANGE_MESSAGE           = "peopleDirectory.invalidRange";

  /**
   * Bounds the posted ids, the honoured excluded ids and the total of saved groups alike.
   */
  public static final int           MAX_GROUPS                      = 20;

  public static final int           MAX_GROUPS_SUGGESTED            = 20;

  public static final int           MAX_GROUP_QUERY_LENGTH          = 100;

  public static final String        EMPTY_JSON_ARRAY                = "[]";

  public static final String        GROUP_FILTER_INVALID_MESSAGE    = "peopleDirectory.groupFilter.invalid";

  public static final String        GROUP_NOT_SELECTABLE_MESSAGE    = "peopleDirectory.groupFilter.notSelectable";

  public static final String        TOO_MANY_GROUPS_MESSAGE         = "peopleDirectory.groupFilter.tooManyGroups";

  private static final Log          LOG                             = ExoLogger.getLogger(PeopleDirectoryService.class);

  private static final String       EMAIL_PROPERTY                  = "email";

  private static final JsonMapper   JSON_MAPPER                     = new JsonMapper();

  private static final String       PROFILE_PROPERTY_OPTION_OBJECT_TYPE = "propertySettingOption";

  private static final String       PROFILE_PROPERTY_OPTION_FIELD_NAME = "optionValue";

  private static final String       GROUP_ID_FIELD                  = "groupId";

  private static final String       SPACE_ID_FIELD                  = "spaceId";

  private static final String       SPACE_GROUP_PREFIX              = "/spaces/";

  // Language keys such as fr, pt_BR or zh-Hans-CN
  private static final Pattern      LANGUAGE_KEY_PATTERN            = Pattern.compile("^[a-zA-Z]{2,8}([_-][a-zA-Z0-9]{1,8}){0,2}$");

  @Autowired
  protected UserACL                 userAcl;

  @Autowired
  protected LayoutService           layoutService;

  @Autowired
  protected UserPortalConfigService userPortalConfigService;

  @Autowired
  protected ProfilePropertyService  profilePropertyService;

  @Autowired
  protected TranslationService      translationService;

  @Autowired
  protected IdentityManager         identityManager;

  @Autowired
  protected RelationshipManager     relationshipManager;

  @Autowired
  protected ProfileSearchConnector  profileSearchConnector;

  @Autowired
  protected UserPermissionService   userPermissionService;

  @Autowired
  protected OrganizationService     organizationService;

  @Autowired
  protected SpaceService            spaceService;

  /**
   * Checks whether the user may edit the settings of the portlet application instance bearing the
   * given window. The window may be declared in the layout of the page or of the rendered site;
   * both are checked.
   *
   * @param  pageKey the key of the current page. When {@code null}, the page is not resolved
   * @param  siteKey the key of the current site. When {@code null}, the site is not resolved
   * @param  windowId the portal instance id of the portlet
   * @param  username the viewing user, or empty when none
   * @return          {@code true} when the user may edit the holder that declares the portlet
   */
  public boolean canEditSettings(PageKey pageKey, SiteKey siteKey, String windowId, String username) {
    // A blank username or an unknown user skips the holder lookup and ends in false.
    Identity identity = StringUtils.isBlank(username) ? null : userAcl.getUserIdentity(username);
    ModelObject holder = identity == null ? null : getWindowHolder(pageKey, siteKey, windowId);
    // A pattern switch throws NullPointerException on a null selector unless it has a case null
    // label, so that label covers both a missing identity and a window declared nowhere.
    return switch (holder) {
    // On a space page, the members named by its edit permission may edit it too, when it is a single
    // <type>:<group of the page>, such as "publisher:/spaces/team" on a page of /spaces/team
    case Page page -> userAcl.hasEditPermission(page, identity)
        || isSpacePage(page) && StringUtils.defaultString(page.getEditPermission()).matches("[^/,;]+:" + Pattern.quote(page.getOwnerId()))
            && userAcl.isMemberOf(identity, page.getEditPermission());
    case PortalConfig site -> userAcl.hasEditPermission(site, identity);
    case null, default -> false;
    };
  }

  /**
   * Checks whether the user may view the portlet application instance bearing the given window. The
   * holder is resolved the same way as in {@link #canEditSettings}, but the {@code access}
   * permissions are checked instead of the {@code edit} ones.
   *
   * @param  pageKey the key of the current page. When {@code null}, the page is not resolved
   * @param  siteKey the key of the current site. When {@code null}, the site is not resolved
   * @param  windowId the portal instance id of the portlet
   * @param  username the viewing user, or empty when none
   * @return          {@code true} when the user may view the holder that declares the portlet
   */
  public boolean canViewDirectory(PageKey pageKey, SiteKey siteKey, String windowId, String username) {
    Identity identity = StringUtils.isBlank(username) ? null : userAcl.getUserIdentity(username);
    ModelObject holder = identity == null ? null : getWindowHolder(pageKey, siteKey, windowId);
    return switch (holder) {
    case Page page -> userAcl.hasAccessPermission(page, identity);
    case PortalConfig site -> userAcl.hasAccessPermission(site, identity);
    case null, default -> false;
    };
  }

  /**
   * Validates the posted value of the filter by profile attributes, as it must be stored: a JSON
   * object that associates the internal name of the attributes to the set of values selected for
   * each of them (a JSON array of values).
   *
   * @param  value the posted JSON string
   * @return       the equivalent normalized JSON string
   * @throws IllegalArgumentException when the posted value is not a valid filter or that the format
   *                                  of the filter exceeds its limits
   */
  public String normalizeAttributeFilter(String value) {
    // Normalizing drops duplicate values and rewrites the JSON compactly, in the posted attribute
    // order.
    return toJson(parseAttributeFilter(value));
  }

  /**
   * Reads the filter by profile attributes from the stored parameter value.
   *
   * @param  storedValue the stored JSON string
   * @return            {@code null} when the stored value is not a valid filter (an unknown
   *                      attribute, an invalid value or one too long), an empty map when the
   *                      directory lists everyone, or a map of the attributes mapped to the values
   *                      selected for each of them
   */
  public Map<String, List<String>> getAttributeFilter(String storedValue) {
    try {
      return parseAttributeFilter(storedValue);
    } catch (IllegalArgumentException e) {
      LOG.debug("The stored attribute filter '{}' is not valid ({}), the directory lists nobody", storedValue, e.getMessage());
      // A single unknown attribute or invalid value makes the whole filter invalid instead of
      // only the concerned attribute
      return null;
    }
  }

  /**
   * @param  storedValue the stored JSON string of the attribute filter
   * @return            the internal names of the profile attributes used by the filter of the
   *                      people directory. Empty when the stored filter is not valid
   */
  public List<String> getDirectoryAttributeNames(String storedValue) {
    Map<String, List<String>> attributeFilter = getAttributeFilter(storedValue);
    // The list is unmodifiable and keeps the stored attribute order.
    return attributeFilter == null ? Collections.emptyList() : List.copyOf(attributeFilter.keySet());
  }

  /**
   * Gets the filter attributes as rendered on the edition panel: each one with the label of its
   * dropdown values as of the requested locale and whether it can still be suggested (a filter may
   * persist after its profile property is removed or disabled).
   *
   * @param  storedValue the stored JSON string of the attribute filter
   * @param  locale      the locale of the editing user
   * @return             the filter attributes, in their stored order. Empty when the stored value
   *                       does not describe a filter
   */
  public List<PeopleDirectoryAttribute> getEditorAttributes(String storedValue, Locale locale) {
    // Unlike parseAttributeFilter, nothing is validated here. Unknown or unavailable attributes
    // are still listed, with available set to false.
    JsonNode stored = readJsonObject(storedValue);
    if (stored == null) {
      return Collections.emptyList();
    }
    List<ProfilePropertySetting> settings = profilePropertyService.getPropertySettings();
    List<PeopleDirectoryAttribute> attributes = new ArrayList<>();
    stored.propertyNames().forEach(name -> {
      ProfilePropertySetting setting = getSetting(settings, name);
      // A value that is not an array of strings yields no values for that attribute instead of
      // failing.
      List<String> values = toStringValues(stored.get(name));
      // The setting is null for a property that no longer exists. toAttributeValue then uses each
      // value as its own label.
      boolean available = isDirectoryAttribute(setting);
      List<PeopleDirectoryAttributeValue> labelledValues = values == null ? Collections.emptyList()
                                                                          : values.stream()
                                                                                  .map(v -> toAttributeValue(setting, v, locale))
                                                                                  .toList();
      attributes.add(new PeopleDirectoryAttribute(name, labelledValues, available));
    });
    return attributes;
  }

  /**
   * Lists the people matching the filter of the directory, the free text search and the attribute
   * values chosen by the viewer.
   *
   * @param  pageKey           the key of the current page. When {@code null}, the page is not
   *                             resolved
   * @param  siteKey           the key of the current site. When {@code null}, the site is not
   *                             resolved
   * @param  windowId          the portal instance id of the portlet
   * @param  storedAttributeFilter the stored JSON string of the filter by profile attributes
   * @param  storedGroupFilter the stored JSON string of the filter by groups of the directory
   * @param  storedGroupsToSet the stored administrative flag of the filter by groups
   * @param  storedGuestRestriction the stored administrative flag of the guest visibility
   *                             restriction
   * @param  query             the free text search typed by the viewer
   * @param  viewerAttributes  the values of the profile attributes chosen by the viewer
   * @param  connectionsOnly   whether the listing is limited to the connections of the viewer
   * @param  username          the viewing user, or empty when none
   * @param  offset            the index of the first person of the page
   * @param  limit             the maximum number of persons of the page
   * @return                  the matching people and the total of matching people
   * @throws IllegalAccessException when the user may not view the directory
   * @throws IllegalArgumentException when the offset or limit is out of range, or a viewer
   *                                  attribute is unknown
   */
  public PeopleDirectoryPage search(PageKey pageKey,
                                    SiteKey siteKey,
                                    String windowId,
                                    String storedAttributeFilter,
                                    String storedGroupFilter,
                                    String storedGroupsToSet,
                                    String storedGuestRestriction,
                                    String query,
                                    Map<String, String> viewerAttributes,
                                    boolean connectionsOnly,
                                    String username,
                                    int offset,
                                    int limit) throws IllegalAccessException {
    // The range is checked before access, so an out-of-range request fails with
    // IllegalArgumentException even for a user who may not view. The limit may reach MAX_LIMIT
    // (100), above MAX_PAGE_SIZE (50). Offset 0 with limit 100 passes, while limit 101 or offset
    // -1 fails.
    if (offset < 0 || limit < MIN_PAGE_SIZE || limit > MAX_LIMIT) {
      throw new IllegalArgumentException(INVALID_RANGE_MESSAGE);
    }
    if (!canViewDirectory(pageKey, siteKey, windowId, username)) {
      throw new IllegalAccessException("User " + username + " may not view the people directory " + windowId);
    }

    List<ProfilePropertySetting> settings = profilePropertyService.getPropertySettings();
    // Viewer attributes go through isSelectableAttribute, not isDirectoryAttribute, so the e-mail
    // property is accepted here. An unknown name throws before the stored filter is read, even
    // when that filter would list nobody.
    Map<String, String> viewerSettings = getViewerSettings(settings, viewerAttributes);
    Map<String, List<String>> attributeFilter = getAttributeFilter(storedAttributeFilter);
    if (attributeFilter == null) {
      // An invalid stored filter lists nobody
      return new PeopleDirectoryPage(Collections.emptyList(), 0);
    }
    // The viewer may not override the attributes fixed by the directory filter
    attributeFilter.keySet().forEach(viewerSettings::remove);
    ProfileFilter filter = new ProfileFilter();
    filter.setName(StringUtils.defaultString(StringUtils.trim(query)));
    filter.setEnabled(true);
    if (!viewerSettings.isEmpty()) {
      filter.setProfileSettings(viewerSettings);
    }
    List<String> groupFilter = getGroupFilter(storedGroupFilter, storedGroupsToSet);
    // Example: a stored attribute filter "{}" with a null group filter sets no directory filter,
    // so everyone matching the text and the viewer attributes is listed.
    if (!attributeFilter.isEmpty() || groupFilter != null) {
      // A null filter by groups filters nothing
      PeopleDirectoryFilter directoryFilter = new PeopleDirectoryFilter(toIndexedValues(settings, attributeFilter));
      // A null group filter here means that only the attribute filter applies.
      directoryFilter.setGroups(groupFilter);
      filter.setDirectoryFilter(directoryFilter);
    }
    // restrictGuest returns false for a guest without a social identity, and the directory then
    // lists nobody.
    if (isGuestRestriction(storedGuestRestriction) && !restrictGuest(filter, username)) {
      return new PeopleDirectoryPage(Collections.emptyList(), 0);
    }

    ListAccess<org.welvelix.social.core.identity.model.Identity> users;
    // canViewDirectory returned true above, so username is not blank here.
    if (connectionsOnly) {
      org.welvelix.social.core.identity.model.Identity viewer = identityManager.getOrCreateUserIdentity(username);
      users = relationshipManager.getConnectionsByFilter(viewer, filter);
    } else {
      users = identityManager.getIdentitiesByProfileFilter(org.welvelix.social.core.identity.model.Identity.USER_PROVIDER, filter, true);
    }
    try {
      org.welvelix.social.core.identity.model.Identity[] identities = users.load(offset, limit);
      // Null entries are dropped, so a page may hold fewer than limit persons while the total from
      // getSize still counts them.
      List<org.welvelix.social.core.identity.model.Identity> page = identities == null ? Collections.emptyList()
                                                                                          : Arrays.stream(identities)
                                                                                                  .filter(Objects::nonNull)
                                                                                                  .toList();
      return new PeopleDirectoryPage(page, users.getSize());
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Error while listing the people directory " + windowId, e);
    }
  }

  /**
   * Checks whether the user may set the filter options of a directory: only registered users that
   * are not guests may do so.
   *
   * @param  username the viewing user, or empty when none
   * @return          {@code true} when the user may set the filter options
   */
  public boolean canSetFilterOptions(String username) {
    Identity identity = StringUtils.isBlank(username) ? null : userAcl.getUserIdentity(username);
    return identity != null && !UserAclPlugin.isGuest(identity);
  }

  /**
   * Checks whether the user may edit the filter by groups of a people directory. Only a registered
   * user that is not a guest and that is an administrator or manages at least one group may do so,
   * which also determines the groups that they may add to the filter:
   * <ul>
   * <li>For an administrator, any existing group</li>
   * <li>For a group manager, the groups they manage</li>
   * </ul>
   * 
   * @param  username the viewing user, or empty when none
   * @return          {@code true} when the user may edit the filter by groups of a people directory
   */
  public boolean canSetGroupFilter(String username) {
    Identity identity = StringUtils.isBlank(username) ? null : userAcl.getUserIdentity(username);
    // Thanks to short-circuiting, getManagedGroupIds is only called for non-administrators.
    return identity != null && !UserAclPlugin.isGuest(identity)
        && (userAcl.isAdministrator(identity) || !getManagedGroupIds(username).isEmpty());
  }

  /**
   * Suggests the groups that may be added to the filter by groups of a people directory: among
   * those the user may select, except the ones already selected, matching the typed value.
   * 
   * @param  pageKey         the key of the current page. When {@code null}, the page is not resolved
   * @param  siteKey         the key of the current site. When {@code null}, the site is not resolved
   * @param  windowId        the portal instance id of the portlet
   * @param  query           the value typed by current user
   * @param  excludedGroupIds the groups already selected, excluded from the result
   * @param  username        the viewing user, or empty when none
   * @return                 the suggested groups
   * @throws IllegalAccessException when the user may not edit the directory or its filter by groups
   */
  public List<PeopleDirectoryGroup> getSelectableGroups(PageKey pageKey,
                                                        SiteKey siteKey,
                                                        String windowId,
                                                        String query,
                                                        Collection<String> excludedGroupIds,
                                                        String username) throws IllegalAccessException {
    if (!canEditSettings(pageKey, siteKey, windowId, username) || !canSetGroupFilter(username)) {
      throw new IllegalAccessException("User " + username + " may not set the group filter of the people directory " + windowId);
    }
    // A null or blank query becomes "", which containsIgnoreCase finds in every label, so all
    // candidates up to the limit are returned.
    String text = StringUtils.left(StringUtils.trimToEmpty(query), MAX_GROUP_QUERY_LENGTH);
    // Only the first MAX_GROUPS (20) non-blank ids, in the iteration order of the collection, are
    // honoured. Further excluded ids may still be suggested.
    Set<String> excluded = excludedGroupIds == null ? Collections.emptySet()
                                                    : excludedGroupIds.stream()
                                                                      .filter(StringUtils::isNotBlank)
                                                                      .limit(MAX_GROUPS)
                                                                      .collect(Collectors.toSet());
    // For a manager, managed groups that no longer exist or fail to read are dropped, because
    // findGroup returns null for them.
    Stream<Group> candidates = isAdministrator(username) ? getAllGroups().stream()
                                                         : getManagedGroupIds(username).stream()
                                                                                       .map(this::findGroup)
                                                                                       .filter(Objects::nonNull);
    // Exclusion is tested on the group id before the label is resolved. The text is matched on the
    // label, which for a space group is the space display name, or on the id.
    return candidates.filter(group -> !excluded.contains(group.getId()))
                     .map(this::toDirectoryGroup)
                     .filter(Objects::nonNull)
                     .filter(group -> StringUtils.containsIgnoreCase(group.label(), text)
                         || StringUtils.containsIgnoreCase(group.groupId(), text))
                     .limit(MAX_GROUPS_SUGGESTED)
                     .toList();
  }

  /**
   * Validates the posted value of the filter by groups of a people directory, as it must be stored.
   * A user who may not set the filter by groups keeps the stored one unchanged.
   *
   * @param  posted the JSON array of the internal ids of the groups posted by the edition panel
   * @param  stored the currently stored JSON string of the filter by groups
   * @param  username the viewing user, or empty when none
   * @return        the normalized JSON string of the groups, each with its group id and space id
   * @throws IllegalArgumentException when the posted value is not a valid array of group ids, a
   *                                  group may not be selected or the number of groups exceeds
   *                                  the limits
   */
  public String normalizeGroupFilter(String posted, String stored, String username) {
    // The stored value is returned as it is, without being validated; a blank one becomes "[]".
    if (!canSetGroupFilter(username)) {
      return StringUtils.defaultIfBlank(stored, EMPTY_JSON_ARRAY);
    }
    List<String> postedIds = readPostedGroupIds(posted);
    boolean administrator = isAdministrator(username);
    Set<String> managedGroupIds = administrator ? Collections.emptySet() : getManagedGroupIds(username);

    List<DirectoryGroup> groups = new ArrayList<>();
    // An administrator's posted list replaces the stored one entirely. For a manager, the kept
    // groups come first and the posted ones after. The two never overlap, since kept groups are
    // unmanaged and posted groups must be managed.
    if (!administrator) {
      // A manager keeps the stored groups that they do not manage, unless the group or its
      // space no longer exists
      for (DirectoryGroup group : readStoredGroups(stored, false)) {
        // findGroupOrFail throws on a reading error instead of returning null. A passing failure
        // then aborts the save rather than dropping a group that the manager could not add back,
        // since isSelectable accepts only managed groups for them.
        if (!managedGroupIds.contains(group.groupId()) && findGroupOrFail(group.groupId()) != null
            && designatesStoredSpace(group)) {
          groups.add(group);
        }
      }
    }
    for (String groupId : postedIds) {
      if (!isSelectable(groupId, administrator, managedGroupIds)) {
        throw new IllegalArgumentException(GROUP_NOT_SELECTABLE_MESSAGE);
      }
      // The space id is recorded at save time, so that designatesStoredSpace can later tell the
      // chosen space from another space now bearing the same group id.
      groups.add(new DirectoryGroup(groupId, getSpaceId(groupId)));
    }
    // The limit counts the kept groups plus the posted ones. A manager whose stored filter keeps
    // 15 groups they do not manage may post at most 5.
    if (groups.size() > MAX_GROUPS) {
      throw new IllegalArgumentException(TOO_MANY_GROUPS_MESSAGE);
    }
    return toGroupsJson(groups);
  }

  /**
   * Reads the filter by groups of a people directory from its stored value.
   *
   * @param  storedValue      the stored JSON string of the filter by groups
   * @param  storedGroupsToSet the stored administrative flag of the filter by groups: when set, the
   *                           directory lists nobody
   * @return                  {@code null} when nothing is filtered, the empty list when the directory
   *                           must not list anyone, or the list of the technical ids of the groups to
   *                           match, which may be empty when none of them exists anymore
   */
  public List<String> getGroupFilter(String storedValue, String storedGroupsToSet) {
    // The flag wins over any stored groups.
    if (isGroupsToSet(storedGroupsToSet)) {
      LOG.debug("The directory's groups must be set again, it lists nobody");
      return Collections.emptyList();
    }
    // Strict read: a single malformed entry makes the whole value unreadable.
    List<DirectoryGroup> groups = readStoredGroups(storedValue, true);
    if (groups == null) {
      LOG.debug("The stored group filter '{}' is not valid, the directory lists nobody", storedValue);
      return Collections.emptyList();
    }
    // A blank stored value reads as "[]" and also ends here, so a directory whose groups were
    // never set lists everyone.
    if (groups.isEmpty()) {
      // Nothing filtered: the directory lists everyone
      return null;
    }
    List<String> groupIds = new ArrayList<>();
    for (DirectoryGroup group : groups) {
      // Skipped groups are not replaced. If every stored group is gone, the result is an empty
      // list, which lists nobody, never null, which would list everyone.
      if (isResolvable(group)) {
        groupIds.add(group.groupId());
      } else {
        LOG.debug("The stored group '{}' of a directory's group filter no longer exists, it matches nobody",
                  group.groupId());
      }
    }
    return groupIds;
  }

  /**
   * Gets the groups shown on the edition panel, with the stored groups resolved through the
   * organization service. The stored groups the user may not select are not sent back to the
   * client: only their count is reported.
   *
   * @param  storedValue      the stored JSON string of the filter by groups
   * @param  storedGroupsToSet the stored administrative flag of the filter by groups
   * @param  username         the viewing user, or empty when none
   * @return                  the resolved stored groups that the user may select and whether others
   *                           exist. The list of groups is empty when the user may not set the filter
   *                           by groups of the people directory
   */
  public PeopleDirectoryEditorGroups getEditorGroups(String storedValue, String storedGroupsToSet, String username) {
    // Lenient read: malformed entries are skipped, and an unreadable value yields no group.
    List<DirectoryGroup> stored = readStoredGroups(storedValue, false);
    boolean canSetGroupFilter = canSetGroupFilter(username);
    boolean administrator = canSetGroupFilter && isAdministrator(username);
    Set<String> managedGroupIds = canSetGroupFilter && !administrator ? getManagedGroupIds(username) : Collections.emptySet();
    List<PeopleDirectoryGroup> groups = new ArrayList<>();
    int otherGroupsCount = 0;
    // The strict read is repeated only to detect an unreadable filter. The lenient read above
    // still yields the valid entries for display.
    boolean unreadable = readStoredGroups(storedValue, true) == null;
    boolean missingGroups = unreadable || isGroupsToSet(storedGroupsToSet);
    for (DirectoryGroup group : stored) {
      // A reading error throws instead of flagging the group as missing.
      Group found = findGroupOrFail(group.groupId());
      if (found == null || !designatesStoredSpace(group)) {
        missingGroups = true;
        continue;
      }
      // Groups that the user may not select are counted but never sent back.
      if (!canSetGroupFilter || !(administrator || managedGroupIds.contains(group.groupId()))) {
        otherGroupsCount++;
        continue;
      }
      PeopleDirectoryGroup directoryGroup = toDirectoryGroup(found);
      if (directoryGroup != null) {
        groups.add(directoryGroup);
      }
    }
    // Only a user who may set the filter by groups is told about the missing groups and an
    // unreadable filter
    boolean canSetMissingGroups = canSetGroupFilter && missingGroups;
    boolean canSetUnreadable = canSetGroupFilter && unreadable;
    // Whether other groups exist, and the raw missing flag, are sent to every user. The count and
    // the two derived flags are non-zero or true only for a user who may set the filter.
    return new PeopleDirectoryEditorGroups(groups,
                                           otherGroupsCount > 0,
                                           canSetGroupFilter ? otherGroupsCount : 0,
                                           canSetMissingGroups,
                                           canSetUnreadable,
                                           missingGroups);
  }

  /**
   * @param  storedValue the stored administrative flag of the filter by groups
   * @return            {@code true} when the groups of the directory must be set again
   */
  public boolean isGroupsToSet(String storedValue) {
    // Only "true" after trimming sets the flag. "TRUE", null and blank do not.
    return Boolean.TRUE.toString().equals(StringUtils.trim(storedValue));
  }

  /**
   * Checks whether a posted value of the filter by groups clears the {@code groupsToSet} flag: a
   * value is posted by a user who may set the filter by groups.
   *
   * @param  postedGroupFilter the posted JSON array of the groups of the directory, or {@code null}
   *                           when none is posted
   * @param  username          the viewing user, or empty when none
   * @return                  {@code true} when the stored flag must be cleared
   */
  public boolean clearsGroupsToSet(String postedGroupFilter, String username) {
    // An empty array "[]" counts as posted. Only null leaves the flag as it is.
    return postedGroupFilter != null && canSetGroupFilter(username);
  }

  /**
   * @param  username a user of the portal
   * @return          the technical ids of the groups where the user has a direct manager or
   *                    {@code *} membership, which are the groups that the user may add to the
   *                    filter of a people directory. Empty for a blank username
   */
  public Set<String> getManagedGroupIds(String username) {
    if (StringUtils.isBlank(username)) {
      return Collections.emptySet();
    }
    String managerType = userAcl.getAdminMSType();
    // The LinkedHashSet drops duplicate groups while keeping the token order.
    Set<String> groupIds = new LinkedHashSet<>();
    // A token reads as a type, then ":/", then the group path. "x:/a/b" gives type "x" and group
    // "/a/b", with the leading slash kept by separator + 1. A separator at index 0 means no type,
    // and the token is skipped.
    for (String token : userPermissionService.getPermissionTokens(username)) {
      int separator = token == null ? -1 : token.indexOf(":/");
      // Only direct memberships count, the inherited ones are skipped
      if (separator <= 0 || token.startsWith("inherited:")) {
        continue;
      }
      String membershipType = token.substring(0, separator);
      // A "*" membership counts as management too.
      if (!StringUtils.equals(membershipType, managerType) && !StringUtils.equals(membershipType, MembershipEntry.ANY_TYPE)) {
        continue;
      }
      groupIds.add(token.substring(separator + 1));
    }
    return groupIds;
  }

  /**
   * Suggests the values of a profile attribute for the filter of the directory: the options of a
   * dropdown attribute, or else the values found by the profile search connector.
   *
   * @param  pageKey    the key of the current page. When {@code null}, the page is not resolved
   * @param  siteKey    the key of the current site. When {@code null}, the site is not resolved
   * @param  windowId   the portal instance id of the portlet
   * @param  attribute  the internal name of the profile attribute, selected in the filter
   * @param  query      the value typed by current user
   * @param  username   the viewing user, or empty when none
   * @param  locale     the locale of the editing user, for the label of the values
   * @return           the suggested values
   * @throws IllegalAccessException when the user may not edit the directory
   * @throws IllegalArgumentException when the posted attribute is unknown
   */
  public List<PeopleDirectoryAttributeValue> getAttributeValues(PageKey pageKey,
                                                                SiteKey siteKey,
                                                                String windowId,
                                                                String attribute,
                                                                String query,
                                                                String username,
                                                                Locale locale) throws IllegalAccessException {
    if (!canEditSettings(pageKey, siteKey, windowId, username) || !canSetFilterOptions(username)) {
      throw new IllegalAccessException("User " + username + " may not edit the people directory " + windowId);
    }
    ProfilePropertySetting setting = getSetting(profilePropertyService.getPropertySettings(), attribute);
    if (!isDirectoryAttribute(setting)) {
      throw new IllegalArgumentException(UNKNOWN_ATTRIBUTE_MESSAGE);
    }
    String text = StringUtils.trimToEmpty(query);
    // A dropdown with options is matched locally on the option labels of the locale, and the
    // option ids are returned as values. Any other attribute, or a dropdown without options, goes
    // to the search connector.
    if (setting.isDropdownList() && CollectionUtils.isNotEmpty(setting.getPropertyOptions())) {
      return setting.getPropertyOptions().stream()
                    .filter(option -> option != null && option.getId() != null)
                    .map(option -> toAttributeValue(setting, String.valueOf(option.getId()), locale))
                    .filter(value -> StringUtils.containsIgnoreCase(value.label(), text))
                    .limit(MAX_ATTRIBUTE_VALUES_SUGGESTED)
                    .toList();
    }
    // The connector caps the result at 50 before the length filter below, so fewer than 50 values
    // may come back even when more exist.
    return profileSearchConnector.getAttributeValues(setting.getPropertyName(),
                                                     setting.isMultiValued(),
                                                     StringUtils.left(text, MAX_VALUE_LENGTH),
                                                     MAX_ATTRIBUTE_VALUES_SUGGESTED)
                                 .stream()
                                 // A value longer than what may be stored in the filter is useless
                                 .filter(value -> value.length() <= MAX_VALUE_LENGTH)
                                 .map(value -> new PeopleDirectoryAttributeValue(value, value))
                                 .toList();
  }

  /**
   * Checks whether a profile property may be used by the filter of the directory: a visible and
   * active top level property other than the e-mail.
   *
   * @param  setting the settings of the profile property
   * @return          {@code true} when the property may be used by the filter
   */
  public static boolean isDirectoryAttribute(ProfilePropertySetting setting) {
    return isSelectableAttribute(setting) && !EMAIL_PROPERTY.equals(setting.getPropertyName());
  }

  /**
   * Validates the posted value of the page size, as it must be stored.
   *
   * @param  value the posted numeric string
   * @return       the equivalent normalized numeric string
   * @throws IllegalArgumentException when the value is not an integer within the allowed range
   */
  public String normalizePageSize(String value) {
    // A non-integer value becomes -1 and is refused, while " 012 " is stored as "12".
    int pageSize = NumberUtils.toInt(StringUtils.trim(value), -1);
    if (pageSize < MIN_PAGE_SIZE || pageSize > MAX_PAGE_SIZE) {
      throw new IllegalArgumentException(PAGE_SIZE_OUT_OF_RANGE_MESSAGE);
    }
    return String.valueOf(pageSize);
  }

  /**
   * Validates the posted value of the header translations of the portlet, as it must be stored: a
   * JSON object that associates language keys (for instance {@code fr} or {@code zh-Hans-CN}) to
   * the label of the header of the directory for the corresponding language. Blank labels are
   * removed.
   *
   * @param  value the posted JSON string
   * @return       the equivalent normalized JSON string
   * @throws IllegalArgumentException when the value is not a JSON object mapping language keys to
   *                                  strings, when a key is not a valid language key or that a
   *                                  label exceeds its allowed size
   */
  public String normalizeHeaderTranslations(String value) {
    JSONObject translations;
    try {
      // A blank value reads as "{}" and normalizes to "{}".
      translations = new JSONObject(StringUtils.defaultIfBlank(value, EMPTY_HEADER_TRANSLATIONS));
    } catch (JSONException e) {
      throw new IllegalArgumentException(HEADER_TRANSLATIONS_INVALID_MESSAGE, e);
    }
    JSONObject normalized = new JSONObject();
    translations.keySet().forEach(language -> {
      // A label that is not a string, such as a number or a JSON null, is refused like an invalid
      // key.
      if (!LANGUAGE_KEY_PATTERN.matcher(language).matches() || !(translations.get(language) instanceof String label)) {
        throw new IllegalArgumentException(HEADER_TRANSLATIONS_INVALID_MESSAGE);
      }
      // The length check runs before the blank check, so a label of 151 spaces is refused rather
      // than dropped.
      if (label.length() > MAX_HEADER_LENGTH) {
        throw new IllegalArgumentException(HEADER_TOO_LONG_MESSAGE);
      }
      if (StringUtils.isNotBlank(label)) {
        normalized.put(language, label);
      }
    });
    return normalized.toString();
  }

  /**
   * Reads the administrative guest visibility restriction flag from its stored value, which is the
   * restriction by default.
   *
   * @param  storedValue the stored flag, an absent or unreadable value activates the restriction
   * @return             {@code true} unless the stored value is {@code false}
   */
  public boolean isGuestRestriction(String storedValue) {
    // Only "false" after trimming lifts the restriction. Null, blank, "FALSE" and "no" all keep it
    // on.
    return !Boolean.FALSE.toString().equals(StringUtils.trim(storedValue));
  }

  /**
   * Validates the posted value of the administrative guest visibility restriction flag, as it must
   * be stored.
   *
   * @param  value the posted state of the flag
   * @return       {@code "false"} when the posted value is {@code false}, else {@code "true"}
   */
  public String normalizeGuestRestriction(String value) {
    // Example: "false" gives "false", while "False", "" and null give "true".
    return String.valueOf(isGuestRestriction(value));
  }

  /**
   * Restricts the search of a guest viewer to the people of the groups visible to the guest.
   *
   * @param  filter the search filter to restrict
   * @param  username the viewing user
   * @return          {@code false} when the viewer is a guest without a social identity, so that
   *                    nobody is listed
   */
  private boolean restrictGuest(ProfileFilter filter, String username) {
    Identity aclIdentity = userAcl.getUserIdentity(username);
    if (!UserAclPlugin.isGuest(aclIdentity)) {
      // Only guests are restricted
      return true;
    }
    // The social identity of a guest is created if it does not exist yet.
    org.welvelix.social.core.identity.model.Identity guest = identityManager.getOrCreateUserIdentity(username);
    if (guest == null || StringUtils.isBlank(guest.getId())) {
      return false;
    }
    filter.setViewerSpaceGroupIds(UserAclPlugin.getGuestVisibleGroupIds(aclIdentity));
    // The social identity id is parsed as a long, so it must be numeric.
    filter.setGuestIdentityId(Long.parseLong(guest.getId()));
    return true;
  }

  /**
   * @param  storedValue the stored page size, an absent or invalid value returns the default one
   * @return             the number of the people displayed on one page of the directory
   */
  public int getPageSize(String storedValue) {
    // Example: "abc" or blank gives 12, "0" gives 1 and "80" gives 50. Unlike normalizePageSize,
    // nothing is refused.
    int pageSize = NumberUtils.toInt(StringUtils.trim(storedValue), DEFAULT_PAGE_SIZE);
    return Math.clamp(pageSize, MIN_PAGE_SIZE, MAX_PAGE_SIZE);
  }

  /**
   * @param  storedValue the stored header translations of the portlet
   * @return             the header translations, in their normalized form, or the empty object
   *                       when the stored value is not a valid set of translations
   */
  public String getHeaderTranslations(String storedValue) {
    try {
      // One invalid key or label makes the whole stored value fall back to "{}", which hides every
      // translation.
      return normalizeHeaderTranslations(storedValue);
    } catch (IllegalArgumentException e) {
      return EMPTY_HEADER_TRANSLATIONS;
    }
  }

  private boolean isAdministrator(String username) {
    Identity identity = userAcl.getUserIdentity(username);
    return identity != null && userAcl.isAdministrator(identity);
  }

  private boolean isSelectable(String groupId, boolean administrator, Set<String> managedGroupIds) {
    // For an administrator the group must exist, and a reading error counts as not existing. For a
    // manager, membership alone is enough, even for a group that no longer exists.
    return administrator ? findGroup(groupId) != null : managedGroupIds.contains(groupId);
  }

  // The group must exist and a stored space group must still designate the same space
  private boolean isResolvable(DirectoryGroup group) {
    return findGroup(group.groupId()) != null && designatesStoredSpace(group);
  }

  private boolean designatesStoredSpace(DirectoryGroup group) {
    if (!StringUtils.startsWith(group.groupId(), SPACE_GROUP_PREFIX)) {
      return true;
    }
    // A stored space group without a space id never resolves. Example: a stored spaceId "5" for a
    // group whose space now has id "9" fails, and so does a group whose space no longer exists.
    return group.spaceId() != null && StringUtils.equals(group.spaceId(), getSpaceId(group.groupId()));
  }

  private String getSpaceId(String groupId) {
    if (!StringUtils.startsWith(groupId, SPACE_GROUP_PREFIX)) {
      return null;
    }
    Space space = spaceService.getSpaceByGroupId(groupId);
    return space == null ? null : space.getId();
  }

  private Group findGroup(String groupId) {
    // A group id must start with "/". Anything else is treated as missing without a lookup.
    if (StringUtils.isBlank(groupId) || !groupId.startsWith("/")) {
      return null;
    }
    try {
      return organizationService.getGroupHandler().findGroupById(groupId);
    } catch (Exception e) {
      LOG.warn("Error while reading the group {}", groupId, e);
      return null;
    }
  }

  // Unlike findGroup, a reading error is thrown, so that only a group that no longer exists is
  // treated as missing
  private Group findGroupOrFail(String groupId) {
    if (StringUtils.isBlank(groupId) || !groupId.startsWith("/")) {
      return null;
    }
    try {
      return organizationService.getGroupHandler().findGroupById(groupId);
    } catch (Exception e) {
      throw new IllegalStateException("Error while reading the group " + groupId, e);
    }
  }

  private Collection<Group> getAllGroups() {
    try {
      Collection<Group> groups = organizationService.getGroupHandler().getAllGroups();
      // A null collection from the handler is read as no group.
      return groups == null ? Collections.emptyList() : groups;
    } catch (Exception e) {
      LOG.warn("Error while reading the groups", e);
      return Collections.emptyList();
    }
  }

  /**
   * The display name of the space is used as the label of a space group.
   */
  private PeopleDirectoryGroup toDirectoryGroup(Group group) {
    if (group == null) {
      return null;
    }
    // Only a space group whose space exists takes the space display name as its label.
    String label = null;
    if (StringUtils.startsWith(group.getId(), SPACE_GROUP_PREFIX)) {
      Space space = spaceService.getSpaceByGroupId(group.getId());
      label = space == null ? null : space.getDisplayName();
    }
    // Falls back on the group label, then its name, then its id
    return new PeopleDirectoryGroup(group.getId(),
                                    StringUtils.firstNonBlank(label, group.getLabel(), group.getGroupName(), group.getId()));
  }

  /**
   * Reads the internal ids of the groups posted by the edition panel.
   *
   * @param  value the posted JSON array of group ids
   * @return       the distinct ids of the posted groups
   * @throws IllegalArgumentException when the posted value is not a JSON array of non blank
   *                                  strings or that the array exceeds its allowed size
   */
  private static List<String> readPostedGroupIds(String value) {
    JsonNode posted;
    try {
      // A blank posted value means no group.
      posted = JSON_MAPPER.readTree(StringUtils.defaultIfBlank(value, EMPTY_JSON_ARRAY));
    } catch (JacksonException e) {
      throw new IllegalArgumentException(GROUP_FILTER_INVALID_MESSAGE, e);
    }
    // Values that are not arrays, and arrays holding anything but strings, are both refused.
    List<String> groupIds = toStringValues(posted);
    if (groupIds == null || groupIds.stream().anyMatch(StringUtils::isBlank)) {
      throw new IllegalArgumentException(GROUP_FILTER_INVALID_MESSAGE);
    }
    // distinct keeps the first-occurrence order, and the limit applies after it, so 25 entries
    // with 20 distinct ids pass.
    List<String> distinct = groupIds.stream().distinct().toList();
    if (distinct.size() > MAX_GROUPS) {
      throw new IllegalArgumentException(TOO_MANY_GROUPS_MESSAGE);
    }
    return distinct;
  }

  /**
   * Reads a stored value of the filter by groups of a people directory.
   *
   * @param  value  the stored JSON array of the groups of the directory
   * @param  strict whether every entry must be a valid group reference, which refuses the whole value
   *                   on the first invalid entry
   * @return       the groups of the directory, or {@code null} when {@code strict} and the value is
   *                 not a valid array of group references
   */
  private static List<DirectoryGroup> readStoredGroups(String value, boolean strict) {
    JsonNode stored;
    try {
      stored = JSON_MAPPER.readTree(StringUtils.defaultIfBlank(value, EMPTY_JSON_ARRAY));
    } catch (JacksonException e) {
      // Unparsable JSON is handled like a value that is not an array.
      stored = null;
    }
    List<DirectoryGroup> groups = new ArrayList<>();
    if (stored == null || !stored.isArray()) {
      return strict ? null : groups;
    }
    for (JsonNode element : stored) {
      JsonNode groupId = element.get(GROUP_ID_FIELD);
      JsonNode spaceId = element.get(SPACE_ID_FIELD);
      // An entry must be an object with a non-blank string groupId, and spaceId may be absent,
      // null or a string. A lenient read skips a bad entry, while a strict one refuses the whole
      // value.
      if (!element.isObject() || groupId == null || !groupId.isString() || StringUtils.isBlank(groupId.asString())
          || spaceId != null && !spaceId.isNull() && !spaceId.isString()) {
        if (strict) {
          return null;
        }
      } else {
        // The group id is kept untrimmed.
        groups.add(new DirectoryGroup(groupId.asString(), spaceId == null || spaceId.isNull() ? null : spaceId.asString()));
      }
    }
    return groups;
  }

  private static String toGroupsJson(List<DirectoryGroup> groups) {
    List<Map<String, String>> entries = new ArrayList<>();
    for (DirectoryGroup group : groups) {
      Map<String, String> entry = new LinkedHashMap<>();
      entry.put(GROUP_ID_FIELD, group.groupId());
      // A null space id is written as JSON null, which readStoredGroups reads back as null.
      entry.put(SPACE_ID_FIELD, group.spaceId());
      entries.add(entry);
    }
    return JSON_MAPPER.writeValueAsString(entries);
  }

  private static boolean isSelectableAttribute(ProfilePropertySetting setting) {
    // A parent id marks a nested property, so only top-level properties qualify.
    return setting != null && setting.isVisible() && setting.isActive() && setting.getParentId() == null;
  }

  private Map<String, List<String>> parseAttributeFilter(String value) {
    // A blank value reads as "{}" and gives an empty map, which lists everyone. JSON that is not
    // an object is refused.
    JsonNode posted = readJsonObject(value);
    if (posted == null) {
      throw new IllegalArgumentException(ATTRIBUTE_FILTER_INVALID_MESSAGE);
    }
    // The attribute count is checked before any name, so 11 attributes fail as too many even when
    // some of them are unknown.
    if (posted.size() > MAX_ATTRIBUTES) {
      throw new IllegalArgumentException(TOO_MANY_ATTRIBUTES_MESSAGE);
    }
    List<ProfilePropertySetting> settings = profilePropertyService.getPropertySettings();
    Map<String, List<String>> attributeFilter = new LinkedHashMap<>();
    posted.propertyNames().forEach(name -> {
      if (!isDirectoryAttribute(getSetting(settings, name))) {
        throw new IllegalArgumentException(UNKNOWN_ATTRIBUTE_MESSAGE);
      }
      List<String> values = toStringValues(posted.get(name));
      String error = getValuesError(values);
      if (error != null) {
        throw new IllegalArgumentException(error);
      }
      // Duplicate values are dropped, keeping the first occurrence, and the LinkedHashMap keeps
      // the posted attribute order in the stored JSON.
      attributeFilter.put(name, values.stream().distinct().toList());
    });
    return attributeFilter;
  }

  private static String getValuesError(List<String> values) {
    // The checks run in this order, so a list with a blank value that is also too long reports the
    // invalid message, not the too-long one.
    if (values == null || values.isEmpty() || values.stream().anyMatch(PeopleDirectoryService::isBlankValue)) {
      return ATTRIBUTE_FILTER_INVALID_MESSAGE;
    }
    if (values.stream().anyMatch(v -> v.length() > MAX_VALUE_LENGTH)) {
      return VALUE_TOO_LONG_MESSAGE;
    }
    // The limit applies to distinct values: 25 posted values with only 20 distinct ones pass, and
    // the stored list then holds 20.
    if (values.stream().distinct().count() > MAX_VALUES_PER_ATTRIBUTE) {
      return TOO_MANY_VALUES_MESSAGE;
    }
    return null;
  }

  // Blank also covers the Unicode space separators and the byte order mark, but not the
  // information separators U+001C to U+001F
  private static boolean isBlankValue(String value) {
    // The empty string also counts as blank, since allMatch is true on an empty stream, so a ""
    // value is refused like "   ".
    return value.codePoints()
                .allMatch(c -> Character.isWhitespace(c) && (c < 0x1C || c > 0x1F)
                    || Character.isSpaceChar(c)
                    || c == 0xFEFF);
  }

  private static List<String> toStringValues(JsonNode value) {
    // Returns null for a non-array value or for any non-string element, and an empty list for
    // "[]", which getValuesError then refuses.
    if (value == null || !value.isArray()) {
      return null;
    }
    List<String> values = new ArrayList<>();
    for (JsonNode element : value) {
      if (!element.isString()) {
        return null;
      }
      values.add(element.asString());
    }
    return values;
  }

  private static JsonNode readJsonObject(String value) {
    try {
      // A blank value reads as "{}". Parse errors and JSON that is not an object, such as an
      // array, both give null.
      JsonNode json = JSON_MAPPER.readTree(StringUtils.defaultIfBlank(value, EMPTY_JSON_OBJECT));
      return json != null && json.isObject() ? json : null;
    } catch (JacksonException e) {
      return null;
    }
  }

  private static String toJson(Map<String, List<String>> attributeFilter) {
    return JSON_MAPPER.writeValueAsString(attributeFilter);
  }

  private Map<String, String> getViewerSettings(List<ProfilePropertySetting> settings,
                                                Map<String, String> viewerAttributes) {
    // A mutable map is needed because search removes from it the names fixed by the directory
    // filter.
    Map<String, String> viewerSettings = new HashMap<>();
    if (viewerAttributes == null) {
      return viewerSettings;
    }
    viewerAttributes.forEach((name, value) -> {
      if (!isSelectableAttribute(getSetting(settings, name))) {
        throw new IllegalArgumentException(UNKNOWN_ATTRIBUTE_MESSAGE);
      }
      // Blank values are skipped, but their names are still checked above.
      if (StringUtils.isNotBlank(value)) {
        viewerSettings.put(name, value.trim());
      }
    });
    return viewerSettings;
  }

  private Map<String, List<String>> toIndexedValues(List<ProfilePropertySetting> settings,
                                                     Map<String, List<String>> attributeFilter) {
    Map<String, List<String>> indexedValues = new LinkedHashMap<>();
    attributeFilter.forEach((name, values) -> {
      ProfilePropertySetting setting = getSetting(settings, name);
      // Duplicates are dropped after conversion, since two stored values may convert to the same
      // indexed value.
      indexedValues.put(name,
                        values.stream()
                              .map(value -> ProfileIndexingServiceConnector.toIndexedValue(setting,
                                                                                           value,
                                                                                           setting.isMultiValued(),
                                                                                           translationService))
                              .distinct()
                              .toList());
    });
    return indexedValues;
  }

  private PeopleDirectoryAttributeValue toAttributeValue(ProfilePropertySetting setting, String value, Locale locale) {
    // A value that is not a dropdown option is its own label
    ProfilePropertyOption option = getDropdownOption(setting, value);
    if (option == null) {
      return new PeopleDirectoryAttributeValue(value, value);
    }
    String label = null;
    try {
      label = translationService.getTranslationLabelOrDefault(PROFILE_PROPERTY_OPTION_OBJECT_TYPE,
                                                              option.getId(),
                                                              PROFILE_PROPERTY_OPTION_FIELD_NAME,
                                                              locale);
    } catch (Exception e) {
      LOG.debug("No label for the option {} of the profile property {}", option.getId(), setting.getPropertyName(), e);
    }
    // A blank translation, or a failed lookup, falls back on the option value.
    return new PeopleDirectoryAttributeValue(value, StringUtils.defaultIfBlank(label, option.getValue()));
  }

  private static ProfilePropertyOption getDropdownOption(ProfilePropertySetting setting, String value) {
    // isNumeric refuses "", "-1" and "1.5" before any parsing.
    if (setting == null || !setting.isDropdownList() || !StringUtils.isNumeric(value)
        || CollectionUtils.isEmpty(setting.getPropertyOptions())) {
      return null;
    }
    long optionId;
    try {
      // A numeric string can still overflow a long, for example "99999999999999999999", which is
      // why the exception is caught.
      optionId = Long.parseLong(value);
    } catch (NumberFormatException e) {
      return null;
    }
    return setting.getPropertyOptions()
                  .stream()
                  .filter(option -> option != null && option.getId() != null && option.getId().longValue() == optionId)
                  .findFirst()
                  .orElse(null);
  }

  private static ProfilePropertySetting getSetting(List<ProfilePropertySetting> settings, String name) {
    // The first setting with the same property name wins, or null when there is none.
    return settings.stream()
                   .filter(setting -> StringUtils.equals(setting.getPropertyName(), name))
                   .findFirst()
                   .orElse(null);
  }

  private boolean isSpacePage(Page page) {
    // A space page is a group-owned page whose owner id starts with "/spaces/".
    return PortalConfig.GROUP_TYPE.equalsIgnoreCase(page.getOwnerType()) && StringUtils.startsWith(page.getOwnerId(), SPACE_GROUP_PREFIX);
  }

  private ModelObject getWindowHolder(PageKey pageKey, SiteKey siteKey, String windowId) {
    if (StringUtils.isBlank(windowId)) {
      return null;
    }
    // The page is tried first, so when both the page and the site declare the window, the page
    // permissions apply.
    Page page = pageKey == null ? null : layoutService.getPage(pageKey);
    if (page != null && holdsWindow(page, windowId)) {
      return page;
    }
    PortalConfig site = getRenderedSite(siteKey);
    if (site != null && holdsWindow(site.getPortalLayout(), windowId)) {
      return site;
    }
    return null;
  }

  // A displayed site is rendered with the layout of the meta site
  private PortalConfig getRenderedSite(SiteKey siteKey) {
    // A site that is not displayed is returned itself. A displayed one is swapped for the meta
    // site, whose layout and permissions are then checked.
    PortalConfig site = siteKey == null ? null : layoutService.getPortalConfig(siteKey);
    if (site != null && site.isDisplayed()) {
      return userPortalConfigService.getMetaPortalConfig();
    }
    return site;
  }

  private boolean holdsWindow(ModelObject modelObject, String windowId) {
    // Walks the container tree depth first, comparing each application's storage id with the
    // window id.
    return switch (modelObject) {
    case Application application -> StringUtils.equals(application.getStorageId(), windowId);
    case Container container -> CollectionUtils.isNotEmpty(container.getChildren())
        && container.getChildren().stream().anyMatch(child -> holdsWindow(child, windowId));
    case null, default -> false;
    };
  }

}
