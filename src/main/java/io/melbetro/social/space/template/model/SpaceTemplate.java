/*
 * A plain, unmanaged form of a space template: SpaceTemplateStorage caches and returns it, and
 * DefaultSpaceTemplate builds one. Unlike the entity, its setters keep the given collections as
 * they are, null included. A template built without collections therefore carries nulls until
 * EntityMapper.toEntity turns them into empty ones. A template read through
 * EntityMapper.fromEntity holds collections of its own.
 */
package io.melbetro.social.space.template.model;

import java.util.List;
import java.util.Map;

/**
 * A space template: who may use it, who administers its spaces, the templates of the spaces that
 * may be placed under its spaces, and its extended properties.
 */
public class SpaceTemplate {

  /**
   * The id is null for a template not yet saved. SpaceTemplateStorage.createSpaceTemplate evicts a
   * cache entry only when the id is set.
   */
  private Long                id;

  private boolean             enabled;

  private boolean             deleted;

  private List<String>        permissions;

  private List<String>        adminPermissions;

  private List<String>        allowedSubspaceTemplates;

  /**
   * This value is nullable, and it is copied unchanged to and from the entity.
   */
  private Integer             subspacesMaxLimit;

  private Map<String, String> extendedProperties;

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

  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  public List<String> getAdminPermissions() {
    return adminPermissions;
  }

  public void setAdminPermissions(List<String> adminPermissions) {
    this.adminPermissions = adminPermissions;
  }

  /**
   * @return entries "id:0", the id being that of a template
   */
  public List<String> getAllowedSubspaceTemplates() {
    return allowedSubspaceTemplates;
  }

  public void setAllowedSubspaceTemplates(List<String> allowedSubspaceTemplates) {
    this.allowedSubspaceTemplates = allowedSubspaceTemplates;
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
    this.extendedProperties = extendedProperties;
  }
}
