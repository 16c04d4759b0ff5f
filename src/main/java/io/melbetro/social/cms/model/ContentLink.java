package io.melbetro.social.cms.model;

/**
 * A link of a content object as shown to a viewer: the linked object with its title and the
 * extension of its type.
 */
public class ContentLink {

  private final String               objectType;

  private final String               objectId;

  private final String               title;

  private final ContentLinkExtension extension;

  public ContentLink(String objectType, String objectId, String title, ContentLinkExtension extension) {
    this.objectType = objectType;
    this.objectId = objectId;
    this.title = title;
    this.extension = extension;
  }

  public String getObjectType() {
    return objectType;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getTitle() {
    return title;
  }

}
