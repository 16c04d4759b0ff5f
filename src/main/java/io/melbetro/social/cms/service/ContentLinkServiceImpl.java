/*
 * Lists the links of a content object as one viewer may see them. getLinks first checks that the
 * viewer may access the content object itself. It then reads the stored link identifiers in their
 * saved order and drops those whose type has no registered plugin or whose object the viewer may
 * not access. Each remaining identifier becomes a ContentLink with the title and extension its
 * type's plugin gives. The same ACL answers the content check and every link check, but only the
 * link checks are guarded against runtime failures.
 */
package io.melbetro.social.cms.service;

import io.melbetro.social.cms.model.ContentLink;
import io.melbetro.social.cms.model.ContentLinkIdentifier;
import io.melbetro.social.cms.model.ContentObject;
import io.melbetro.social.cms.plugin.ContentLinkPlugin;
import io.melbetro.social.cms.storage.ContentLinkStorage;

import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Default implementation of {@link ContentLinkService}: reads the links held
 * by a content object from the {@link ContentLinkStorage}, and resolves them
 * through the {@link ContentLinkPlugin} of their type.
 */
@Service
public class ContentLinkServiceImpl implements ContentLinkService {

  private static final Log               LOG = ExoLogger.getLogger(ContentLinkServiceImpl.class);

  private final ContentLinkPluginService contentLinkPluginService;

  private final UserACL                  userAcl;

  private final ContentLinkStorage       contentLinkStorage;

  public ContentLinkServiceImpl(ContentLinkPluginService contentLinkPluginService,
                                UserACL userAcl,
                                ContentLinkStorage contentLinkStorage) {
    this.contentLinkPluginService = contentLinkPluginService;
    this.userAcl = userAcl;
    this.contentLinkStorage = contentLinkStorage;
  }

  @Override
  public List<ContentLink> getLinks(ContentObject contentObject, Locale locale, String username) throws IllegalAccessException {
    // A refusal here ends the whole call with a checked exception, so the caller gets no links at
    // all rather than an empty list.
    if (!userAcl.hasAccessPermission(contentObject.getObjectType(), contentObject.getObjectId(), username)) {
      throw new IllegalAccessException(String.format("User %s may not access %s %s",
                                                     username,
                                                     contentObject.getObjectType(),
                                                     contentObject.getObjectId()));
    }
    // The plugin filter runs before the access filter, so the ACL is asked only about types
    // something can display. The stored order is kept, and Stream.toList returns an unmodifiable
    // list.
    return contentLinkStorage.getLinkIdentifiers(contentObject)
                             .stream()
                             .filter(link -> contentLinkPluginService.hasPlugin(link.getObjectType()))
                             .filter(link -> canAccess(link, username))
                             .map(link -> toContentLink(link, locale))
                             .toList();
  }

  /**
   * Returns false instead of failing the whole listing when the ACL throws for one link, so a
   * single unresolvable link drops only itself.
   */
  private boolean canAccess(ContentLinkIdentifier link, String username) {
    try {
      return userAcl.hasAccessPermission(link.getObjectType(), link.getObjectId(), username);
    } catch (RuntimeException e) {
      // A linked object that the ACL can't resolve, such as one whose
      // application was removed, is left out rather than shown
      LOG.debug("Link to {} {} left out", link.getObjectType(), link.getObjectId(), e);
      return false;
    }
  }

  /**
   * Called only after hasPlugin returned true for this type. The title uses the viewer's locale
   * given to getLinks, not the locale stored with the link.
   */
  private ContentLink toContentLink(ContentLinkIdentifier link, Locale locale) {
    ContentLinkPlugin plugin = contentLinkPluginService.getPlugin(link.getObjectType());
    return new ContentLink(link.getObjectType(),
                           link.getObjectId(),
                           plugin.getContentTitle(link.getObjectId(), locale),
                           plugin.getExtension());
  }

}
