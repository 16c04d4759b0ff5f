/*
 * Maps a space row of SOC_SPACES along with two collections the space owns: a name-to-value map
 * kept in SOC_SPACES_PROPERTIES, and its SpaceMemberEntity rows. Persisting or removing the space
 * cascades to its memberships. A membership dropped from the list is deleted as an orphan. The
 * parent space is only an id column, not an association, so walking the hierarchy takes a separate
 * lookup by that id.
 */
package org.welvelix.social.core.jpa.storage.entity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

/**
 * A space, with its extended properties and membership rows. A root space has no parent.
 */
@Entity(name = "SocSpaceEntity")
@Table(name = "SOC_SPACES")
public class SpaceEntity {

  /**
   * Database-generated on insert; null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "SPACE_ID")
  private Long                    id;

  /**
   * The only required string column; the other descriptive strings may be null.
   */
  @Column(name = "PRETTY_NAME", nullable = false)
  private String                  prettyName;

  @Column(name = "DISPLAY_NAME")
  private String                  displayName;

  /**
   * Sized at 2000 characters, wider than the default string column length of 255.
   */
  @Column(name = "DESCRIPTION", length = 2000)
  private String                  description;

  @Column(name = "GROUP_ID")
  private String                  groupId;

  @Column(name = "URL")
  private String                  url;

  @Column(name = "REGISTRATION")
  private String                  registration;

  @Column(name = "VISIBILITY")
  private String                  visibility;

  @Column(name = "PUBLIC_SITE_VISIBILITY")
  private String                  publicSiteVisibility;

  /**
   * A primitive on a non-null column, so an entity whose template id was never set is stored with
   * 0.
   */
  @Column(name = "TEMPLATE_ID", nullable = false)
  private long                    templateId;

  @Column(name = "PARENT_SPACE_ID")
  private Long                    parentSpaceId;

  @Column(name = "CREATED_DATE")
  private Instant                 createdDate;

  /**
   * Also primitive and non-null, so it is 0 until set.
   */
  @Column(name = "AVATAR_LAST_UPDATED", nullable = false)
  private long                    avatarLastUpdated;

  /**
   * One SOC_SPACES_PROPERTIES row per entry, joined on SPACE_ID and keyed by NAME, with values
   * limited to 4000 characters. The field is initialised here, and the setter changes this same
   * map rather than replacing it.
   */
  @ElementCollection
  @CollectionTable(name = "SOC_SPACES_PROPERTIES", joinColumns = @JoinColumn(name = "SPACE_ID"))
  @MapKeyColumn(name = "NAME")
  @Column(name = "PROPERTY_VALUE", length = 4000)
  private Map<String, String>     extendedProperties = new HashMap<>();

  /**
   * The inverse side of SpaceMemberEntity.space, so the foreign key lives in the member row. A
   * member added to this list is stored against this space only because its own space field points
   * here, which its constructor sets.
   */
  @OneToMany(mappedBy = "space", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<SpaceMemberEntity> members            = new ArrayList<>();

  public Long getId() {
    return id;
  }

  public String getPrettyName() {
    return prettyName;
  }

  public void setPrettyName(String prettyName) {
    this.prettyName = prettyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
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

  public String getPublicSiteVisibility() {
    return publicSiteVisibility;
  }

  public void setPublicSiteVisibility(String publicSiteVisibility) {
    this.publicSiteVisibility = publicSiteVisibility;
  }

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

  public Instant getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Instant createdDate) {
    this.createdDate = createdDate;
  }

  public long getAvatarLastUpdated() {
    return avatarLastUpdated;
  }

  public void setAvatarLastUpdated(long avatarLastUpdated) {
    this.avatarLastUpdated = avatarLastUpdated;
  }

  /**
   * Returns the live map, so a caller's changes are written with the entity when it is flushed
   * while managed.
   */
  public Map<String, String> getExtendedProperties() {
    return extendedProperties;
  }

  /** Replaces the extended properties; null removes them all. */
  public void setExtendedProperties(Map<String, String> extendedProperties) {
    // Clearing and refilling the same map keeps the collection instance the persistence provider
    // tracks, and later edits to the caller's map do not leak in. For example, passing {a=1} to a
    // space holding {b=2} leaves exactly {a=1}.
    this.extendedProperties.clear();
    if (extendedProperties != null) {
      this.extendedProperties.putAll(extendedProperties);
    }
  }

  /**
   * A live list: removing an element deletes that membership row through orphan removal.
   */
  public List<SpaceMemberEntity> getMembers() {
    return members;
  }
}
