package io.melbetro.social.cms.model;

import java.util.Locale;

/**
 * A link held by a content object: the type and id of the linked object, and the language of the
 * content holding the link.
 */
public class ContentLinkIdentifier {

  private final String objectType;

  private final String objectId;

  private final Locale locale;

  public ContentLinkIdentifier(String objectType, String objectId, Locale locale) {
    this.objectType = objectType;
    this.objectId = objectId;
    this.locale = locale;
  }

  public String getObjectType() {
    return objectType;
  }

  public String getObjectId() {
    return objectId;
  }

  public Locale getLocale() {
    return locale;
  }

}
