package org.welvelix.social.rest.entity;

/**
 * An activity as the REST API gives it, and as a client posts it (its title).
 */
public class ActivityEntity extends DataEntity {

  private static final long serialVersionUID = 1L;

  public String getTitle() {
    Object title = get("title");
    return title == null ? null : title.toString();
  }

  public DataEntity getDataEntity() {
    return this;
  }
}
