package io.melbetro.social.cms.service;

import io.melbetro.social.cms.model.ContentLink;
import io.melbetro.social.cms.model.ContentObject;

import java.util.List;
import java.util.Locale;

/**
 * Lists the links that content objects hold to other objects.
 */
public interface ContentLinkService {

  /**
   * @param contentObject content object holding the links
   * @param locale language of the viewer, for the links' titles
   * @param username viewer's user name
   * @return the links whose object type has a plugin and whose object the
   *         viewer may access, in the order the content holds them
   * @throws IllegalAccessException when the viewer may not access the content
   *           object
   */
  List<ContentLink> getLinks(ContentObject contentObject, Locale locale, String username) throws IllegalAccessException;

}
