package io.melbetro.social.space.security.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The security settings of a space, kept in its extended properties. A null field stands for no
 * change in a requested change.
 */
public class SpaceSecuritySettings {

  public static final String       LIMIT_ACCESS_MANAGEMENT  = "melbetro.documents.limitAccessManagement";

  public static final String       KEEP_DOCUMENTS_INSIDE    = "melbetro.documents.keepInsideSpace";

  public static final String       EXTERNAL_MEMBERS_ALLOWED = "melbetro.space.externalMembersAllowed";

  /** The extended properties holding the security settings. */
  public static final List<String> KEYS                     = List.of(LIMIT_ACCESS_MANAGEMENT,
                                                                      KEEP_DOCUMENTS_INSIDE,
                                                                      EXTERNAL_MEMBERS_ALLOWED);

  private final Boolean            limitAccessManagement;

  private final Boolean            keepDocumentsInside;

  private final Boolean            externalMembersAllowed;

  public SpaceSecuritySettings(Boolean limitAccessManagement, Boolean keepDocumentsInside, Boolean externalMembersAllowed) {
    this.limitAccessManagement = limitAccessManagement;
    this.keepDocumentsInside = keepDocumentsInside;
    this.externalMembersAllowed = externalMembersAllowed;
  }

  /**
   * @param properties extended properties of a space or a template, possibly null
   * @return the settings they hold; an absent one is off, except external members, allowed
   */
  public static SpaceSecuritySettings fromProperties(Map<String, String> properties) {
    Map<String, String> values = properties == null ? Map.of() : properties;
    return new SpaceSecuritySettings(Boolean.valueOf(values.getOrDefault(LIMIT_ACCESS_MANAGEMENT, "false")),
                                     Boolean.valueOf(values.getOrDefault(KEEP_DOCUMENTS_INSIDE, "false")),
                                     Boolean.valueOf(values.getOrDefault(EXTERNAL_MEMBERS_ALLOWED, "true")));
  }

  /**
   * @return the extended properties of the non-null settings, as "true" or "false"
   */
  public Map<String, String> toProperties() {
    Map<String, String> properties = new HashMap<>();
    put(properties, LIMIT_ACCESS_MANAGEMENT, limitAccessManagement);
    put(properties, KEEP_DOCUMENTS_INSIDE, keepDocumentsInside);
    put(properties, EXTERNAL_MEMBERS_ALLOWED, externalMembersAllowed);
    return properties;
  }

  public Boolean getLimitAccessManagement() {
    return limitAccessManagement;
  }

  public Boolean getKeepDocumentsInside() {
    return keepDocumentsInside;
  }

  public Boolean getExternalMembersAllowed() {
    return externalMembersAllowed;
  }

  public boolean isLimitAccessManagementOn() {
    return Boolean.TRUE.equals(limitAccessManagement);
  }

  public boolean isKeepDocumentsInsideOn() {
    return Boolean.TRUE.equals(keepDocumentsInside);
  }

  private static void put(Map<String, String> properties, String key, Boolean value) {
    if (value != null) {
      properties.put(key, value.toString());
    }
  }
}
