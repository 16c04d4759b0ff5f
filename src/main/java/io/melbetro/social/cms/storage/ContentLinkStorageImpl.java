/*
 * Stores and reads the links of content objects through the JPA named queries declared on
 * ContentLinkEntity. Reading runs in a read-only transaction and maps each row back to an
 * identifier, rebuilding the Locale from its stored language tag. Saving replaces the whole set:
 * it deletes every row of the content object, then persists one row per identifier in list order.
 * Both steps run in one transaction, so a runtime failure rolls back to the previous links.
 */
package io.melbetro.social.cms.storage;

import io.melbetro.social.cms.model.ContentLinkIdentifier;
import io.melbetro.social.cms.model.ContentObject;
import io.melbetro.social.cms.storage.entity.ContentLinkEntity;

import java.util.List;
import java.util.Locale;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the links of content objects in the database, one
 * {@link ContentLinkEntity} per link, with the language as a BCP 47 tag.
 */
@Repository
public class ContentLinkStorageImpl implements ContentLinkStorage {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  @Transactional(readOnly = true)
  public List<ContentLinkIdentifier> getLinkIdentifiers(ContentObject contentObject) {
    // Rows come back ordered by id, so the list follows the order in which they were saved; a
    // content object with no rows gives an empty list.
    return entityManager.createNamedQuery("ContentLink.getLinks", ContentLinkEntity.class)
                        .setParameter("objectType", contentObject.getObjectType())
                        .setParameter("objectId", contentObject.getObjectId())
                        .getResultStream()
                        .map(link -> new ContentLinkIdentifier(link.getLinkedObjectType(),
                                                               link.getLinkedObjectId(),
                                                               Locale.forLanguageTag(link.getLanguage())))
                        .toList();
  }

  @Override
  @Transactional
  public void saveLinkIdentifiers(ContentObject contentObject, List<ContentLinkIdentifier> linkIdentifiers) {
    // The bulk delete runs first so that links removed from the content disappear; without it,
    // each save would add to the old rows.
    entityManager.createNamedQuery("ContentLink.deleteLinks")
                 .setParameter("objectType", contentObject.getObjectType())
                 .setParameter("objectId", contentObject.getObjectId())
                 .executeUpdate();
    // An empty list leaves the content object with no links. Each locale is stored as its BCP 47
    // tag, for example Canadian French as fr-CA, which Locale.forLanguageTag turns back into the
    // same locale on reading.
    linkIdentifiers.forEach(link -> entityManager.persist(new ContentLinkEntity(contentObject.getObjectType(),
                                                                                contentObject.getObjectId(),
                                                                                link.getObjectType(),
                                                                                link.getObjectId(),
                                                                                link.getLocale().toLanguageTag())));
  }

}
