package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.people.model.PeopleDirectoryFilter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.security.MembershipEntry;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * Searches the profile documents of {@link ProfileIndexingServiceConnector} in the index named by
 * the {@code index} property of the {@code constructor.params} init parameter. A filter becomes the
 * clauses of {@code query.constant_score.filter.bool.filter}, which a profile must all match: the
 * name, the viewer's criteria, the directory's groups, the guest restriction, the directory's
 * attributes, the enrollment and the connection. Values are always written as JSON values.
 */
public class ProfileSearchConnector {

  private static final String          REGEXP_OPERATORS = ".?+*|{}[]()\"\\#@&<>~";

  private static final String          INHERITED        = "inherited:";

  private final String                 index;

  private final ElasticSearchingClient client;

  private final ProfilePropertyService profilePropertyService;

  private final UserPermissionService  userPermissionService;

  public ProfileSearchConnector(InitParams initParams,
                                ElasticSearchingClient client,
                                ProfilePropertyService profilePropertyService,
                                UserPermissionService userPermissionService) {
    this.index = initParams.getPropertiesParam("constructor.params").getProperty("index");
    this.client = client;
    this.profilePropertyService = profilePropertyService;
    this.userPermissionService = userPermissionService;
  }

  /**
   * @param identity with a {@code CONFIRMED} type, only the identity's connections; else null
   * @param type     see identity
   * @return the ids of the matching profiles, by name
   */
  public List<String> search(Identity identity, ProfileFilter filter, Relationship.Type type, long offset, long limit) {
    JSONObject query = new JSONObject().put("query", query(identity, filter, type))
                                       .put("from", offset)
                                       .put("size", limit)
                                       .put("sort", new JSONArray().put(new JSONObject().put("name.raw", "asc")));
    JSONArray hits = new JSONObject(client.sendRequest(query.toString(), index)).getJSONObject("hits").getJSONArray("hits");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < hits.length(); i++) {
      ids.add(hits.getJSONObject(i).getString("_id"));
    }
    return ids;
  }

  /**
   * @return the number of matching profiles
   */
  public int count(Identity identity, ProfileFilter filter, Relationship.Type type) {
    JSONObject query = new JSONObject().put("query", query(identity, filter, type)).put("size", 0).put("track_total_hits", true);
    return new JSONObject(client.sendRequest(query.toString(), index)).getJSONObject("hits").getJSONObject("total").getInt("value");
  }

  /**
   * @param attribute   a property name
   * @param multiValued whether the property holds several values joined by {@code ,}, each offered
   *                      on its own
   * @param text        text the values contain, ignoring case; null or blank for any
   * @return the distinct values the profiles hold, at most limit
   */
  public List<String> getAttributeValues(String attribute, boolean multiValued, String text, int limit) {
    JSONArray buckets = new JSONObject(client.sendRequest(buildAttributeValuesQuery(attribute, multiValued, text, limit), index))
                                                                                                                               .getJSONObject("aggregations")
                                                                                                                               .getJSONObject("values")
                                                                                                                               .getJSONArray("buckets");
    Set<String> values = new LinkedHashSet<>();
    for (int i = 0; i < buckets.length(); i++) {
      String key = buckets.getJSONObject(i).getString("key");
      if (!multiValued) {
        values.add(key);
        continue;
      }
      for (String piece : key.split(",")) {
        String value = StringUtils.strip(piece, " ");
        if (!value.isEmpty()
            && (StringUtils.isBlank(text) || value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))) {
          values.add(value);
        }
      }
    }
    return values.stream().limit(limit).toList();
  }

  /**
   * @return the terms aggregation of the attribute's {@code .raw} values, without the
   *         {@code hidden} value; a multi-valued attribute asks ten times more buckets, as each
   *         holds several values
   */
  public String buildAttributeValuesQuery(String attribute, boolean multiValued, String text, int limit) {
    JSONObject terms = new JSONObject().put("field", fieldName(attribute) + ".raw")
                                       .put("size", multiValued ? 10 * limit : limit)
                                       .put("exclude", new JSONArray().put("hidden"));
    if (StringUtils.isNotBlank(text)) {
      terms.put("include", ".*" + toCaseInsensitiveRegexp(text) + ".*");
    }
    return new JSONObject().put("size", 0)
                           .put("aggs", new JSONObject().put("values", new JSONObject().put("terms", terms)))
                           .toString();
  }

  /**
   * @return a regular expression matching the text whatever the case of its letters
   */
  public static String toCaseInsensitiveRegexp(String text) {
    StringBuilder regexp = new StringBuilder();
    for (char c : text.toCharArray()) {
      char lower = Character.toLowerCase(c);
      char upper = Character.toUpperCase(c);
      if (lower == upper) {
        regexp.append(escapeRegexp(String.valueOf(c)));
      } else {
        regexp.append('[').append(lower).append(upper).append(']');
      }
    }
    return regexp.toString();
  }

  /**
   * @return the text with a backslash before each operator of the regular expressions of
   *         Elasticsearch
   */
  public static String escapeRegexp(String text) {
    StringBuilder escaped = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (REGEXP_OPERATORS.indexOf(c) >= 0) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  private JSONObject query(Identity identity, ProfileFilter filter, Relationship.Type type) {
    JSONArray clauses = new JSONArray();
    if (StringUtils.isNotBlank(filter.getName())) {
      clauses.put(nameClause(filter.getName()));
    }
    List<ProfilePropertySetting> settings = null;
    if (filter.getProfileSettings() != null && !filter.getProfileSettings().isEmpty()) {
      settings = profilePropertyService.getPropertySettings();
      addViewerClauses(clauses, settings, filter.getProfileSettings());
    }
    PeopleDirectoryFilter directoryFilter = filter.getDirectoryFilter();
    List<String> groups = directoryFilter == null ? null : directoryFilter.getGroups();
    List<String> membershipTypes = null;
    if (groups != null) {
      if (groups.isEmpty()) {
        clauses.put(matchNone());
      } else {
        membershipTypes = userPermissionService.getMembershipTypes();
        clauses.put(groupClause(groups, membershipTypes));
      }
    }
    if (filter.getGuestIdentityId() != null) {
      List<String> spaceGroups = filter.getViewerSpaceGroupIds() == null ? List.of() : filter.getViewerSpaceGroupIds();
      if (membershipTypes == null && !spaceGroups.isEmpty()) {
        membershipTypes = userPermissionService.getMembershipTypes();
      }
      clauses.put(guestClause(spaceGroups, membershipTypes, filter.getGuestIdentityId()));
    }
    if (directoryFilter != null && !directoryFilter.getAttributes().isEmpty()) {
      if (settings == null) {
        settings = profilePropertyService.getPropertySettings();
      }
      for (Map.Entry<String, List<String>> attribute : directoryFilter.getAttributes().entrySet()) {
        clauses.put(attributeClause(settings, attribute.getKey(), attribute.getValue()));
      }
    }
    addEnrollmentClauses(clauses, filter);
    if (identity != null && type == Relationship.Type.CONFIRMED) {
      clauses.put(new JSONObject().put("term", new JSONObject().put("connections", Long.parseLong(identity.getId()))));
    }
    return new JSONObject().put("constant_score",
                                new JSONObject().put("filter",
                                                     new JSONObject().put("bool", new JSONObject().put("filter", clauses))));
  }

  /** Each word of the name starts a word of the full name, ignoring case. */
  private static JSONObject nameClause(String name) {
    List<String> words = new ArrayList<>();
    for (String word : StringUtils.split(name.toLowerCase(Locale.ROOT))) {
      words.add(escapeQueryString(word) + "*");
    }
    return new JSONObject().put("query_string",
                                new JSONObject().put("query", String.join(" AND ", words))
                                                .put("fields", new JSONArray().put("name")));
  }

  /**
   * A visible setting's property must contain each word of the value; a setting no longer visible
   * matches nobody; an unknown property is skipped.
   */
  private static void addViewerClauses(JSONArray clauses, List<ProfilePropertySetting> settings, Map<String, String> criteria) {
    for (Map.Entry<String, String> criterion : criteria.entrySet()) {
      ProfilePropertySetting setting = getSetting(settings, criterion.getKey());
      if (setting == null) {
        continue;
      }
      if (!setting.isVisible()) {
        clauses.put(matchNone());
        continue;
      }
      JSONArray words = new JSONArray();
      for (String word : StringUtils.split(StringUtils.defaultString(criterion.getValue()).toLowerCase(Locale.ROOT))) {
        words.put(new JSONObject().put("wildcard",
                                       new JSONObject().put(fieldName(setting.getPropertyName()) + ".whitespace",
                                                            new JSONObject().put("value", "*" + escapeWildcard(word) + "*"))));
      }
      clauses.put(new JSONObject().put("bool", new JSONObject().put("filter", words)));
    }
  }

  /** Members of a group or of its sub-groups, under any membership type, directly or not. */
  private static JSONObject groupClause(List<String> groups, List<String> membershipTypes) {
    JSONArray should = new JSONArray().put(new JSONObject().put("terms", new JSONObject().put("permissions", tokens(groups, membershipTypes))));
    for (String group : new LinkedHashSet<>(groups)) {
      for (String type : typesAndAny(membershipTypes)) {
        should.put(new JSONObject().put("prefix", new JSONObject().put("permissions", type + ":" + group + "/")));
        should.put(new JSONObject().put("prefix", new JSONObject().put("permissions", INHERITED + type + ":" + group + "/")));
      }
    }
    return shouldMatchOne(should);
  }

  /** The members of the guest's space groups, the guest's connections and the guest. */
  private static JSONObject guestClause(List<String> spaceGroups, List<String> membershipTypes, long guestIdentityId) {
    JSONArray should = new JSONArray();
    if (!spaceGroups.isEmpty()) {
      should.put(new JSONObject().put("terms", new JSONObject().put("permissions", tokens(spaceGroups, membershipTypes))));
    }
    should.put(new JSONObject().put("term", new JSONObject().put("connections", guestIdentityId)));
    should.put(new JSONObject().put("ids", new JSONObject().put("values", new JSONArray().put(String.valueOf(guestIdentityId)))));
    return shouldMatchOne(should);
  }

  /**
   * One value of the attribute: exact for a single-valued attribute, one of the {@code ,}-joined
   * values (spaces around it allowed) for a multi-valued one. An attribute no longer offered
   * (unknown, hidden, inactive or part of another) or without value matches nobody.
   */
  private static JSONObject attributeClause(List<ProfilePropertySetting> settings, String attribute, List<String> values) {
    ProfilePropertySetting setting = getSetting(settings, attribute);
    if (setting == null || !setting.isVisible() || !setting.isActive() || setting.getParentId() != null || values == null
        || values.isEmpty()) {
      return matchNone();
    }
    String field = fieldName(attribute) + ".raw";
    JSONArray should = new JSONArray();
    for (String value : values) {
      if (setting.isMultiValued()) {
        should.put(new JSONObject().put("regexp",
                                        new JSONObject().put(field,
                                                             new JSONObject().put("value", "(.*,)? *" + escapeRegexp(value) + " *(,.*)?")
                                                                             .put("flags", "NONE"))));
      } else {
        should.put(new JSONObject().put("term", new JSONObject().put(field, value)));
      }
    }
    return shouldMatchOne(should);
  }

  /**
   * {@code notEnrolled}: no enrollment date; {@code enrolled}: one; {@code noEnrollmentPossible}:
   * signed in without enrollment. A connected filter tells whether the user ever signed in.
   */
  private static void addEnrollmentClauses(JSONArray clauses, ProfileFilter filter) {
    String status = filter.getEnrollmentStatus();
    if ("notEnrolled".equals(status)) {
      clauses.put(missing("enrollmentDate"));
    } else if ("enrolled".equals(status)) {
      clauses.put(exists("enrollmentDate"));
    } else if ("noEnrollmentPossible".equals(status)) {
      clauses.put(exists("lastLoginTime"));
      clauses.put(missing("enrollmentDate"));
    }
    if (filter.getConnected() != null) {
      clauses.put(filter.getConnected() ? exists("lastLoginTime") : missing("lastLoginTime"));
    }
  }

  /**
   * @return for each distinct group, each membership type then {@code *}, direct then inherited
   */
  private static JSONArray tokens(List<String> groups, List<String> membershipTypes) {
    JSONArray tokens = new JSONArray();
    for (String group : new LinkedHashSet<>(groups)) {
      for (String type : typesAndAny(membershipTypes)) {
        tokens.put(type + ":" + group);
        tokens.put(INHERITED + type + ":" + group);
      }
    }
    return tokens;
  }

  private static List<String> typesAndAny(List<String> membershipTypes) {
    List<String> types = new ArrayList<>(membershipTypes);
    types.remove(MembershipEntry.ANY_TYPE);
    types.add(MembershipEntry.ANY_TYPE);
    return types;
  }

  private static ProfilePropertySetting getSetting(List<ProfilePropertySetting> settings, String name) {
    return settings.stream().filter(setting -> Objects.equals(setting.getPropertyName(), name)).findFirst().orElse(null);
  }

  private static String fieldName(String propertyName) {
    return propertyName.replace('.', '_');
  }

  private static JSONObject shouldMatchOne(JSONArray should) {
    return new JSONObject().put("bool", new JSONObject().put("should", should).put("minimum_should_match", 1));
  }

  private static JSONObject matchNone() {
    return new JSONObject().put("match_none", new JSONObject());
  }

  private static JSONObject exists(String field) {
    return new JSONObject().put("exists", new JSONObject().put("field", field));
  }

  private static JSONObject missing(String field) {
    return new JSONObject().put("bool", new JSONObject().put("must_not", exists(field)));
  }

  private static String escapeWildcard(String text) {
    return text.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
  }

  private static String escapeQueryString(String text) {
    StringBuilder escaped = new StringBuilder();
    for (char c : text.toCharArray()) {
      if ("+-=&|><!(){}[]^\"~*?:\\/".indexOf(c) >= 0) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
