/*
 * Holds one space's fields as plain mutable state, with no checks: each setter stores what it is
 * given and each getter returns the stored reference. The membership arrays and the
 * extended-properties map are therefore shared with whoever set or read them. The id is kept as a
 * string, and setId(long) and getSpaceId convert it to and from a number, so callers may use
 * either form. Unset fields stay null, or 0 for the numeric ones.
 */
package org.welvelix.social.core.space.model;

import java.util.Map;

/**
 * A space as read from the storage (possibly from its cache): its fields, extended properties and
 * the users holding each membership status.
 */
public class Space {

  /** Registration open to every user. */
  public static final String  OPEN   = "open";

  /** Registration on request, validated by a manager. */
  public static final String  VALIDATION = "validation";

  /** Visibility of a space that every user may view. */
  public static final String  PUBLIC = "public";

  /**
   * Null until set; getSpaceId reads it as a decimal number, so any other text here makes that
   * call throw NumberFormatException.
   */
  private String              id;

  private String              displayName;

  private String              prettyName;

  private String              groupId;

  private String              url;

  /**
   * A plain string with no check; OPEN and VALIDATION above name two of its values.
   */
  private String              registration;

  /**
   * Likewise unchecked; PUBLIC above names one of its values.
   */
  private String              visibility;

  private String              description;

  /**
   * Kept by reference, so a change to the caller's map shows here too; null until set.
   */
  private Map<String, String> extendedProperties;

  /**
   * Each user array is the caller's own array, not a copy, and may be null until set; nothing here
   * keeps a user out of two arrays at once.
   */
  private String[]            managers;

  private String[]            members;

  private String[]            redactors;

  private String[]            publishers;

  private String[]            invitedUsers;

  private String[]            pendingUsers;

  private long                createdTime;

  private String              publicSiteVisibility;

  private long                avatarLastUpdated;

  private String              editor;

  /**
   * A primitive, so an unset template reads as 0.
   */
  private long                templateId;

  /**
   * Boxed, unlike templateId, so that null and not 0 marks a root space.
   */
  private Long                parentSpaceId;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setId(long id) {
    // For example 42 is stored as "42", which getSpaceId turns back into 42.
    this.id = String.valueOf(id);
  }

  /**
   * @return the id as a number, 0 for a space not saved yet
   */
  public long getSpaceId() {
    // A null id gives 0, "42" gives 42, and text that is not a number throws
    // NumberFormatException.
    return id == null ? 0 : Long.parseLong(id);
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public void setPrettyName(String prettyName) {
    this.prettyName = prettyName;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getRegistration() {
    return registration;
  }

  public void setRegistration(String registration) {
    this.registration = registration;
  }

  public String getVisibility() {
    return visibility;
  }

  public void setVisibility(String visibility) {
    this.visibility = visibility;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Map<String, String> getExtendedProperties() {
    return extendedProperties;
  }

  public void setExtendedProperties(Map<String, String> extendedProperties) {
    this.extendedProperties = extendedProperties;
  }

  public String[] getManagers() {
    return managers;
  }

  public void setManagers(String[] managers) {
    this.managers = managers;
  }

  public String[] getMembers() {
    return members;
  }

  public void setMembers(String[] members) {
    this.members = members;
  }

  public String[] getRedactors() {
    return redactors;
  }

  public void setRedactors(String[] redactors) {
    this.redactors = redactors;
  }

  public String[] getPublishers() {
    return publishers;
  }

  public void setPublishers(String[] publishers) {
    this.publishers = publishers;
  }

  public String[] getInvitedUsers() {
    return invitedUsers;
  }

  public void setInvitedUsers(String[] invitedUsers) {
    this.invitedUsers = invitedUsers;
  }

  public String[] getPendingUsers() {
    return pendingUsers;
  }

  public void setPendingUsers(String[] pendingUsers) {
    this.pendingUsers = pendingUsers;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public String getPublicSiteVisibility() {
    return publicSiteVisibility;
  }

  public void setPublicSiteVisibility(String publicSiteVisibility) {
    this.publicSiteVisibility = publicSiteVisibility;
  }

  public long getAvatarLastUpdated() {
    return avatarLastUpdated;
  }

  public void setAvatarLastUpdated(long avatarLastUpdated) {
    this.avatarLastUpdated = avatarLastUpdated;
  }

  /** The user making the change being saved. */
  public String getEditor() {
    return editor;
  }

  public void setEditor(String editor) {
    this.editor = editor;
  }

  /**
   * @return the id of the space's template, 0 when it has none
   */
  public long getTemplateId() {
    return templateId;
  }

  public void setTemplateId(long templateId) {
    this.templateId = templateId;
  }

  /**
   * @return the id of the parent space, null for a root space
   */
  public Long getParentSpaceId() {
    return parentSpaceId;
  }

  public void setParentSpaceId(Long parentSpaceId) {
    this.parentSpaceId = parentSpaceId;
  }
}
