/*
 * Maps one row of SOC_CONTENT_LINKS: the content object holding the link (objectType, objectId),
 * the object it points to, and the language tag of the holding content. Both named queries select
 * rows by the holding object's type and id. The read query orders by the generated id, which keeps
 * links in the order they were saved. Values are set only through the constructor, and getters
 * expose only the linked side and the language.
 */
package io.melbetro.social.cms.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * A link held by a content object, one row per linked object.
 */
@Entity(name = "ContentLink")
@Table(name = "SOC_CONTENT_LINKS")
@NamedQuery(name = "ContentLink.getLinks",
    query = "SELECT l FROM ContentLink l WHERE l.objectType = :objectType AND l.objectId = :objectId ORDER BY l.id")
@NamedQuery(name = "ContentLink.deleteLinks",
    query = "DELETE FROM ContentLink l WHERE l.objectType = :objectType AND l.objectId = :objectId")
public class ContentLinkEntity {

  /**
   * Assigned by the database on insert, so it stays null on a newly built entity until it is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long   id;

  @Column(name = "OBJECT_TYPE", nullable = false)
  private String objectType;

  @Column(name = "OBJECT_ID", nullable = false)
  private String objectId;

  @Column(name = "LINKED_OBJECT_TYPE", nullable = false)
  private String linkedObjectType;

  @Column(name = "LINKED_OBJECT_ID", nullable = false)
  private String linkedObjectId;

  @Column(name = "LANG", nullable = false)
  private String language;

  /**
   * No-argument constructor that JPA uses to build entities from rows; application code uses the
   * full constructor.
   */
  protected ContentLinkEntity() {
  }

  public ContentLinkEntity(String objectType, String objectId, String linkedObjectType, String linkedObjectId, String language) {
    this.objectType = objectType;
    this.objectId = objectId;
    this.linkedObjectType = linkedObjectType;
    this.linkedObjectId = linkedObjectId;
    this.language = language;
  }

  public String getLinkedObjectType() {
    return linkedObjectType;
  }

  public String getLinkedObjectId() {
    return linkedObjectId;
  }

  public String getLanguage() {
    return language;
  }

}
