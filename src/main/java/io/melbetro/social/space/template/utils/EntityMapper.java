/*
 * Converts between the cached SpaceTemplate model and the JPA row, field by field. Going to the
 * row, the entity setters copy each collection and turn null into an empty one. Coming back, this
 * class copies each collection itself, so a model never shares a list or map with an entity.
 */
package io.melbetro.social.space.template.utils;

import io.melbetro.social.space.template.entity.SpaceTemplateEntity;
import io.melbetro.social.space.template.model.SpaceTemplate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps space templates to their rows and back; each side gets collections of its own.
 */
public final class EntityMapper {

  private EntityMapper() {
  }

  /**
   * A model with a null id becomes a new row when Spring Data saves it. A model with an id is
   * merged onto the row that has that id.
   */
  public static SpaceTemplateEntity toEntity(SpaceTemplate template) {
    SpaceTemplateEntity entity = new SpaceTemplateEntity();
    entity.setId(template.getId());
    entity.setEnabled(template.isEnabled());
    entity.setDeleted(template.isDeleted());
    entity.setPermissions(template.getPermissions());
    entity.setAdminPermissions(template.getAdminPermissions());
    entity.setAllowedSubspaceTemplates(template.getAllowedSubspaceTemplates());
    entity.setSubspacesMaxLimit(template.getSubspacesMaxLimit());
    entity.setExtendedProperties(template.getExtendedProperties());
    return entity;
  }

  /**
   * Each collection is copied, so later changes to the entity, managed or not, don't reach the
   * returned model.
   */
  public static SpaceTemplate fromEntity(SpaceTemplateEntity entity) {
    SpaceTemplate template = new SpaceTemplate();
    template.setId(entity.getId());
    template.setEnabled(entity.isEnabled());
    template.setDeleted(entity.isDeleted());
    template.setPermissions(new ArrayList<>(entity.getPermissions()));
    template.setAdminPermissions(new ArrayList<>(entity.getAdminPermissions()));
    template.setAllowedSubspaceTemplates(new ArrayList<>(entity.getAllowedSubspaceTemplates()));
    template.setSubspacesMaxLimit(entity.getSubspacesMaxLimit());
    template.setExtendedProperties(new HashMap<>(entity.getExtendedProperties()));
    return template;
  }
}
