package org.welvelix.social.rest.entity;

/**
 * A space as the REST API gives it.
 */
public class SpaceEntity extends DataEntity {

  private static final long serialVersionUID = 1L;

  public SpaceEntity(String id) {
    put("id", id);
  }

  public DataEntity getDataEntity() {
    return this;
  }
}
