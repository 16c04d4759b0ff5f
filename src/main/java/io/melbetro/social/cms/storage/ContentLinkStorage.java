package io.melbetro.social.cms.storage;

import io.melbetro.social.cms.model.ContentLinkIdentifier;
import io.melbetro.social.cms.model.ContentObject;

import java.util.List;

/**
 * Keeps the links that content objects hold to other objects.
 */
public interface ContentLinkStorage {

  /**
   * @param contentObject content object holding the links
   * @return the links it holds, in the order they were saved
   */
  List<ContentLinkIdentifier> getLinkIdentifiers(ContentObject contentObject);

  /**
   * Replaces the links held by a content object, as the application owning it
   * does when the content is saved
   *
   * @param contentObject content object holding the links
   * @param linkIdentifiers the links it holds now
   */
  void saveLinkIdentifiers(ContentObject contentObject, List<ContentLinkIdentifier> linkIdentifiers);

}
