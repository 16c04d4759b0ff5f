/*
 * Maps an item that attaches an object to one MetadataEntity. The object is named by a type and a
 * string id, with an optional parent object, space and creator, plus dates and a property map in
 * SOC_METADATA_ITEMS_PROPERTIES. The named queries find items by metadata type and name, object,
 * space ids, creator, or a property key and value. They also count items, list distinct object
 * ids, metadata names or metadata, and bulk-delete items by object, parent object, space,
 * metadata, id or age. Newest-first lists sort by createdDate, then id descending, so items with
 * equal dates keep a stable order; lists sorted by id ascend; queries without ORDER BY return rows
 * in no set order. Bulk deletes run as single statements outside the persistence context, so items
 * already loaded in it are not updated.
 */
package org.welvelix.social.core.jpa.storage.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * An object (of a type, with its parent object and space, if any) attached to a metadata by a
 * creator, with properties of its own. The named queries are those of {@link MetadataItemEntity_}.
 */
@Entity(name = "SocMetadataItemEntity")
@Table(name = "SOC_METADATA_ITEMS")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataObjectIds",
    query = "SELECT DISTINCT mi.objectId FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE m.type = :metadataType AND m.name = :metadataName AND mi.objectType = :objectType")
@NamedQuery(name = "SocMetadataItemEntity.deleteMetadataItemsByObject",
    query = "DELETE FROM SocMetadataItemEntity mi WHERE mi.objectType = :objectType"
        + " AND mi.objectId = :objectId")
@NamedQuery(name = "SocMetadataItemEntity.getMinMaxIdByMetadataItemsTypeAndUntilCreationDate",
    query = "SELECT MIN(mi.id), MAX(mi.id) FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE m.type = :metadataType AND mi.createdDate <= :creationDate")
@NamedQuery(name = "SocMetadataItemEntity.deleteMetadataItemsByParentObject",
    query = "DELETE FROM SocMetadataItemEntity mi WHERE mi.objectType = :objectType"
        + " AND mi.parentObjectId = :parentObjectId")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObjectAndSpaceIds",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND m.name = :metadataName AND mi.objectType = :objectType AND mi.objectId = :objectId"
        + " AND mi.spaceId IN :spaceIds ORDER BY mi.id")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataNameAndTypeAndSpaceIds",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.name = :metadataName"
        + " AND m.type = :metadataType AND mi.spaceId IN :spaceIds"
        + " ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.deleteMetadataItemsBySpaceId",
    query = "DELETE FROM SocMetadataItemEntity mi WHERE mi.spaceId = :spaceId")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataBySpaceIdAndAudienceId",
    query = "SELECT DISTINCT m FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE mi.spaceId = :spaceId AND m.audienceId = :audienceId")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObjectTypeAndId",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND m.name = :metadataName AND mi.objectType = :objectType AND mi.id = :id")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndObjectType",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND mi.objectType = :objectType ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObject",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND m.name = :metadataName AND mi.objectType = :objectType AND mi.objectId = :objectId"
        + " ORDER BY mi.id")
@NamedQuery(name = "SocMetadataItemEntity.deleteMetadataItemById",
    query = "DELETE FROM SocMetadataItemEntity mi WHERE mi.id = :id")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataNamesByObject",
    query = "SELECT DISTINCT m.name FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE mi.objectType = :objectType AND mi.objectId = :objectId")
@NamedQuery(name = "SocMetadataItemEntity.deleteByMetadataItemsTypeAndUntilCreationDate",
    query = "DELETE FROM SocMetadataItemEntity mi"
        + " WHERE mi.metadata.id IN (SELECT m.id FROM SocMetadataEntity m"
        + " WHERE m.type = :metadataType) AND mi.createdDate <= :creationDate"
        + " AND mi.id BETWEEN :minId AND :maxId")
@NamedQuery(name = "SocMetadataItemEntity.getSortedMetadataItemsByMetadataTypeAndObject",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND mi.objectType = :objectType AND mi.objectId = :objectId"
        + " ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataNameAndTypeAndObjectAndMetadataItemProperty",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m JOIN mi.properties p"
        + " WHERE m.name = :metadataName AND m.type = :metadataType AND mi.objectType = :objectType"
        + " AND mi.objectId = :objectId AND KEY(p) = :propertyKey AND VALUE(p) = :propertyValue")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataAndObject",
    query = "SELECT mi FROM SocMetadataItemEntity mi WHERE mi.metadata.id = :metadataId"
        + " AND mi.objectType = :objectType AND mi.objectId = :objectId ORDER BY mi.id")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndCreator",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND mi.creatorId = :creatorId ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByTypeAndSpaceIdAndCreatorId",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND mi.spaceId = :spaceId AND mi.creatorId = :creatorId"
        + " ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByObject",
    query = "SELECT mi FROM SocMetadataItemEntity mi WHERE mi.objectType = :objectType"
        + " AND mi.objectId = :objectId ORDER BY mi.id")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndObject",
    query = "SELECT mi FROM SocMetadataItemEntity mi JOIN mi.metadata m WHERE m.type = :metadataType"
        + " AND mi.objectType = :objectType AND mi.objectId = :objectId ORDER BY mi.id")
@NamedQuery(name = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndAudienceId",
    query = "SELECT COUNT(mi) FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE m.type = :metadataType AND m.audienceId = :audienceId")
@NamedQuery(name = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndCreator",
    query = "SELECT COUNT(mi) FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE m.type = :metadataType AND mi.creatorId = :creatorId")
@NamedQuery(name = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndSpacesIdAndCreatorId",
    query = "SELECT COUNT(mi) FROM SocMetadataItemEntity mi JOIN mi.metadata m"
        + " WHERE m.type = :metadataType AND mi.spaceId IN :spaceIds AND mi.creatorId = :creatorId")
@NamedQuery(name = "SocMetadataItemEntity.getMetadataItemsByMetadata",
    query = "SELECT mi FROM SocMetadataItemEntity mi WHERE mi.metadata.id = :metadataId"
        + " ORDER BY mi.createdDate DESC, mi.id DESC")
@NamedQuery(name = "SocMetadataItemEntity.deleteMetadataItemsByMetadata",
    query = "DELETE FROM SocMetadataItemEntity mi WHERE mi.metadata.id = :metadataId")
public class MetadataItemEntity {

  // Assigned by the database. The age purge first reads MIN and MAX of this id for a metadata type
  // and cut-off date, then deletes with BETWEEN those ids while rechecking type and date. Example:
  // a min of 10 and a max of 500 bound the delete to ids 10 to 500, and an item in that range
  // created after the cut-off stays.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "METADATA_ITEM_ID")
  private Long                id;

  // Required. Most queries reach the metadata's type, name or audience through JOIN mi.metadata,
  // and the metadata-based queries and delete compare mi.metadata.id directly.
  @ManyToOne(optional = false)
  @JoinColumn(name = "METADATA_ID")
  private MetadataEntity      metadata;

  // Required. Paired with objectId in the object lookups and deletes, and used alone in the
  // type-based listings.
  @Column(name = "OBJECT_TYPE", nullable = false)
  private String              objectType;

  // Kept as a string, so every object query compares object ids as text.
  @Column(name = "OBJECT_ID", nullable = false)
  private String              objectId;

  // Nullable. The parent-object delete removes items of the object type whose parent equals the
  // given id, so an item with no parent is never matched.
  @Column(name = "PARENT_OBJECT_ID")
  private String              parentObjectId;

  // Nullable. Queries test it with = or IN :spaceIds, and neither matches a null space, so items
  // outside any space are absent from space lookups and from the space delete.
  @Column(name = "SPACE_ID")
  private Long                spaceId;

  // Nullable. The creator queries and counts match on it by equality.
  @Column(name = "CREATOR_ID")
  private Long                creatorId;

  // Drives newest-first ordering and the age purge, which keeps items dated after the cut-off. A
  // null date never satisfies the <= test, so such items are never purged by age.
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "CREATED_DATE")
  private Date                createdDate;

  // None of the named queries reads this field.
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "UPDATED_DATE")
  private Date                updatedDate;

  // Uses the default lazy fetch, unlike the eager maps of the identity and activity entities, so
  // read it while the item is managed. The property query joins it with an inner join, so items
  // lacking the key drop out. Because each key holds one value, an item matches at most once.
  @ElementCollection
  @CollectionTable(name = "SOC_METADATA_ITEMS_PROPERTIES", joinColumns = @JoinColumn(name = "METADATA_ITEM_ID"))
  @MapKeyColumn(name = "NAME")
  @Column(name = "PROPERTY_VALUE", length = 4000)
  private Map<String, String> properties = new HashMap<>();

  // There is no setter, because the id is assigned on insert.
  public Long getId() {
    return id;
  }

  public MetadataEntity getMetadata() {
    return metadata;
  }

  public void setMetadata(MetadataEntity metadata) {
    this.metadata = metadata;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getParentObjectId() {
    return parentObjectId;
  }

  public void setParentObjectId(String parentObjectId) {
    this.parentObjectId = parentObjectId;
  }

  public Long getSpaceId() {
    return spaceId;
  }

  public void setSpaceId(Long spaceId) {
    this.spaceId = spaceId;
  }

  public Long getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(Long creatorId) {
    this.creatorId = creatorId;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getUpdatedDate() {
    return updatedDate;
  }

  public void setUpdatedDate(Date updatedDate) {
    this.updatedDate = updatedDate;
  }

  // Returns the live map, so edits apply to the managed collection.
  public Map<String, String> getProperties() {
    return properties;
  }
}
