package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.search.domain.Document;
import org.welvelix.commons.search.index.ElasticIndexingServiceConnector;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * The profile document of an enabled user: the full name ({@code name}), every profile property the
 * user does not hide, under its name with {@code _} for {@code .} and in its indexed form, the
 * user's permission tokens ({@code permissions}) and confirmed connections ({@code connections}).
 * Each text property gets a {@code .raw} keyword, case kept, and a {@code .whitespace} keyword in
 * lower case, where a viewer's words are looked for. The Elasticsearch used has no accent folding: the values of multi-valued
 * properties are folded here.
 */
public class ProfileIndexingServiceConnector extends ElasticIndexingServiceConnector {

  private static final int             CONNECTIONS_PAGE = 200;

  private static final String          MAPPING          = """
      {
        "date_detection": false,
        "properties": {
          "name": {"type": "text", "fields": {"raw": {"type": "keyword", "normalizer": "lowercase_normalizer"}}},
          "permissions": {"type": "keyword"},
          "connections": {"type": "long"}
        },
        "dynamic_templates": [{
          "properties": {
            "match_mapping_type": "string",
            "mapping": {
              "type": "text",
              "fields": {
                "raw": {"type": "keyword"},
                "whitespace": {"type": "keyword", "normalizer": "lowercase_normalizer"}
              }
            }
          }
        }]
      }""";

  private final IdentityManager        identityManager;

  private final ConnectionDAO          connectionDAO;

  private final ProfilePropertyService profilePropertyService;

  private final TranslationService     translationService;

  private final UserPermissionService  userPermissionService;

  /**
   * @param identityDAO and
   * @param userACL the kernel's components of the identities and the ACL, which the documents do
   *          not read
   */
  public ProfileIndexingServiceConnector(InitParams initParams,
                                         IdentityManager identityManager,
                                         IdentityDAO identityDAO,
                                         ConnectionDAO connectionDAO,
                                         ProfilePropertyService profilePropertyService,
                                         TranslationService translationService,
                                         UserACL userACL,
                                         UserPermissionService userPermissionService) {
    super(initParams);
    this.identityManager = identityManager;
    this.connectionDAO = connectionDAO;
    this.profilePropertyService = profilePropertyService;
    this.translationService = translationService;
    this.userPermissionService = userPermissionService;
  }

  @Override
  public String getConnectorName() {
    return "profile";
  }

  @Override
  public String getMapping() {
    return MAPPING;
  }

  /**
   * @return the document, null for an identity that is not an enabled user
   */
  @Override
  public Document create(String id) {
    Identity identity = identityManager.getIdentity(id);
    if (identity == null || !Identity.USER_PROVIDER.equals(identity.getProviderId()) || !identity.isEnable()
        || identity.isDeleted() || identity.getProfile() == null) {
      return null;
    }
    List<ProfilePropertySetting> settings = profilePropertyService.getPropertySettings();
    List<Long> hiddenIds = profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(id));
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put("name", identity.getProfile().getFullName());
    identity.getProfile().getProperties().forEach((name, value) -> {
      ProfilePropertySetting setting = settings.stream()
                                               .filter(candidate -> Objects.equals(candidate.getPropertyName(), name))
                                               .findFirst()
                                               .orElse(null);
      if (setting == null || !hiddenIds.contains(setting.getId())) {
        String indexed = indexedValue(setting, value);
        if (indexed != null) {
          fields.put(name.replace('.', '_'), indexed);
        }
      }
    });
    fields.put("permissions", userPermissionService.getPermissionTokens(identity.getRemoteId()));
    fields.put("connections", connections(Long.parseLong(id)));
    return new Document(id, fields);
  }

  /**
   * @param value the stored value: text, or a dropdown option id
   * @return the indexed form of one value: a dropdown option (by id) becomes its value joined by
   *         {@code -} to its labels; the accents of a multi-valued property's values are folded
   *         (they are matched by regular expressions), case is kept
   */
  public static String toIndexedValue(ProfilePropertySetting setting,
                                      String value,
                                      boolean multiValued,
                                      TranslationService translationService) {
    String indexed = value;
    if (setting != null && setting.isDropdownList() && setting.getPropertyOptions() != null && StringUtils.isNumeric(value)) {
      ProfilePropertyOption option = setting.getPropertyOptions()
                                            .stream()
                                            .filter(candidate -> candidate.getId() != null
                                                && candidate.getId() == Long.parseLong(value))
                                            .findFirst()
                                            .orElse(null);
      if (option != null) {
        Set<String> parts = new LinkedHashSet<>();
        parts.add(option.getValue());
        translationService.getTranslationField(ProfilePropertyService.OPTION_OBJECT_TYPE,
                                               option.getId(),
                                               ProfilePropertyService.OPTION_FIELD_NAME)
                          .getLabels()
                          .entrySet()
                          .stream()
                          .sorted(Map.Entry.comparingByKey((first, second) -> first.toLanguageTag()
                                                                                    .compareTo(second.toLanguageTag())))
                          .forEach(label -> parts.add(label.getValue()));
        indexed = String.join("-", parts);
      }
    }
    return multiValued ? StringUtils.stripAccents(indexed) : indexed;
  }

  /**
   * @return the property's indexed form: the values of a multi-valued one (a list of
   *         {@code {"value": …}}, or text) joined by {@code ,}; null for a value that is not text
   */
  private String indexedValue(ProfilePropertySetting setting, Object value) {
    boolean multiValued = setting != null && setting.isMultiValued();
    if (value instanceof Collection<?> values) {
      List<String> texts = new ArrayList<>();
      for (Object item : values) {
        Object text = item instanceof Map<?, ?> map ? map.get("value") : item;
        if (text != null) {
          texts.add(toIndexedValue(setting, String.valueOf(text), true, translationService));
        }
      }
      return String.join(",", texts);
    }
    return value instanceof String text ? toIndexedValue(setting, text, multiValued, translationService) : null;
  }

  /**
   * @return the identities confirmed as connected to this one, whichever asked
   */
  private Set<Long> connections(long identityId) {
    Set<Long> connections = new LinkedHashSet<>();
    connections.addAll(allPages(offset -> connectionDAO.getSenderIds(identityId, Relationship.Type.CONFIRMED, offset, CONNECTIONS_PAGE)));
    connections.addAll(allPages(offset -> connectionDAO.getReceiverIds(identityId, Relationship.Type.CONFIRMED, offset, CONNECTIONS_PAGE)));
    return connections;
  }

  private static List<Long> allPages(IntFunction<List<Long>> page) {
    List<Long> ids = new ArrayList<>();
    List<Long> read;
    int offset = 0;
    do {
      read = page.apply(offset);
      ids.addAll(read);
      offset += CONNECTIONS_PAGE;
    } while (read.size() == CONNECTIONS_PAGE);
    return ids;
  }
}
