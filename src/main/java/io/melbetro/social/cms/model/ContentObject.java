package io.melbetro.social.cms.model;

/**
 * A content object holding links to other objects, identified by its type (for example
 * {@code note}) and its id.
 */
public class ContentObject {

  private final String objectType;

  private final String objectId;

  public ContentObject(String objectType, String objectId) {
    this.objectType = objectType;
    this.objectId = objectId;
  }

  public String getObjectType() {
    return objectType;
  }

  public String getObjectId() {
    return objectId;
  }

}
