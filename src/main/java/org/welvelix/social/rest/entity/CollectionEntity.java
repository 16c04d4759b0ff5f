package org.welvelix.social.rest.entity;

import java.util.List;

/**
 * A page of entities, written under their key (e.g. {@code spaces}), with its offset, limit and,
 * when asked for, the size of the whole list.
 */
public class CollectionEntity extends DataEntity {

  private static final long               serialVersionUID = 1L;

  private final List<? extends DataEntity> entities;

  public CollectionEntity(List<? extends DataEntity> entities, String key, int offset, int limit) {
    this.entities = entities;
    put(key, entities);
    put("offset", offset);
    put("limit", limit);
  }

  public List<? extends DataEntity> getEntities() {
    return entities;
  }

  public void setSize(int size) {
    put("size", size);
  }
}
