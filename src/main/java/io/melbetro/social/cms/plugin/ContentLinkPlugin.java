package io.melbetro.social.cms.plugin;

import io.melbetro.social.cms.model.ContentLinkExtension;

import java.util.Locale;

/**
 * Describes the objects of one type that contents can link to. Applications
 * add an implementation as a Spring bean.
 */
public interface ContentLinkPlugin {

  /**
   * @return the type of the objects handled by this plugin
   */
  String getObjectType();

  /**
   * @param objectId id of the linked object
   * @param locale language of the viewer
   * @return the title of the object
   */
  String getContentTitle(String objectId, Locale locale);

  /**
   * @return the display extension of the objects of this type
   */
  ContentLinkExtension getExtension();

}
