/*
 * Maps a space template to its own table plus four side tables, one for each list or map, each
 * joined on the template id. The POSITION column keeps the order of each list, while the property
 * map keeps no order. EntityMapper copies this entity to and from the SpaceTemplate model. Each
 * collection setter stores a fresh copy of its argument and turns null into an empty collection,
 * so the entity never keeps the caller's collection. A deleted template is only flagged, and its
 * row stays in the table.
 */
package io.melbetro.social.space.template.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

/**
 * A space template. Its collections are read with it, so that it can be used outside a
 * transaction. A deleted template stays stored.
 */
@Entity(name = "SocSpaceTemplate")
@Table(name = "SOC_SPACE_TEMPLATES")
public class SpaceTemplateEntity {

  /**
   * The database identity column assigns the id when the row is inserted. Until the entity is
   * saved the id stays null.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "TEMPLATE_ID")
  private Long                id;

  /**
   * This flag is primitive and not nullable, so a template saved without ever being enabled is
   * stored as disabled.
   */
  @Column(name = "ENABLED", nullable = false)
  private boolean             enabled;

  /**
   * SpaceTemplateStorage.deleteSpaceTemplate sets this flag instead of removing the row. As a
   * result, findById still returns a deleted template, while the DAO's list query skips it.
   */
  @Column(name = "DELETED", nullable = false)
  private boolean             deleted;

  /** Who may create spaces of the template: permission expressions, such as "*:/platform/users". */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACE_TEMPLATE_PERMISSIONS", joinColumns = @JoinColumn(name = "TEMPLATE_ID"))
  @OrderColumn(name = "POSITION")
  @Column(name = "PERMISSION")
  private List<String>        permissions              = new ArrayList<>();

  /** Who administers the spaces of the template: groups, or permission expressions on groups. */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACE_TEMPLATE_ADMINS", joinColumns = @JoinColumn(name = "TEMPLATE_ID"))
  @OrderColumn(name = "POSITION")
  @Column(name = "PERMISSION")
  private List<String>        adminPermissions         = new ArrayList<>();

  /** The templates of the spaces that may be placed under a space of the template, as "id:0". */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACE_TEMPLATE_SUBSPACES", joinColumns = @JoinColumn(name = "TEMPLATE_ID"))
  @OrderColumn(name = "POSITION")
  @Column(name = "SUBSPACE_TEMPLATE")
  private List<String>        allowedSubspaceTemplates = new ArrayList<>();

  /**
   * Unlike the flags, this is a nullable Integer, so the column can be left empty.
   * DefaultSpaceTemplate stores 0 here.
   */
  @Column(name = "SUBSPACES_MAX_LIMIT")
  private Integer             subspacesMaxLimit;

  /**
   * Each name gets one row in the properties table, and a value may hold up to 4000 characters.
   * Because this is a map, a name appears at most once per template.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACE_TEMPLATE_PROPERTIES", joinColumns = @JoinColumn(name = "TEMPLATE_ID"))
  @MapKeyColumn(name = "NAME")
  @Column(name = "PROPERTY_VALUE", length = 4000)
  private Map<String, String> extendedProperties       = new HashMap<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  /** Null stands for none; so for each collection below. */
  public void setPermissions(List<String> permissions) {
    // The copy keeps later changes to the caller's list out of the entity. The getters, by
    // contrast, hand out the held collection itself, so changes made through a getter do alter the
    // entity.
    this.permissions = permissions == null ? new ArrayList<>() : new ArrayList<>(permissions);
  }

  public List<String> getAdminPermissions() {
    return adminPermissions;
  }

  public void setAdminPermissions(List<String> adminPermissions) {
    this.adminPermissions = adminPermissions == null ? new ArrayList<>() : new ArrayList<>(adminPermissions);
  }

  public List<String> getAllowedSubspaceTemplates() {
    return allowedSubspaceTemplates;
  }

  public void setAllowedSubspaceTemplates(List<String> allowedSubspaceTemplates) {
    this.allowedSubspaceTemplates = allowedSubspaceTemplates == null ? new ArrayList<>()
                                                                     : new ArrayList<>(allowedSubspaceTemplates);
  }

  public Integer getSubspacesMaxLimit() {
    return subspacesMaxLimit;
  }

  public void setSubspacesMaxLimit(Integer subspacesMaxLimit) {
    this.subspacesMaxLimit = subspacesMaxLimit;
  }

  public Map<String, String> getExtendedProperties() {
    return extendedProperties;
  }

  public void setExtendedProperties(Map<String, String> extendedProperties) {
    this.extendedProperties = extendedProperties == null ? new HashMap<>() : new HashMap<>(extendedProperties);
  }
}
