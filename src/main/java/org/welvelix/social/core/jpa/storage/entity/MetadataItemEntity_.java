/*
 * Gives typed JPA metamodel handles and matching string names for the persistent attributes of
 * MetadataItemEntity, plus the names of its named queries, so criteria queries and named-query
 * lookups avoid hand-typed literals. The volatile attribute fields stay null until the JPA
 * provider builds the metamodel for the persistence unit, so criteria code reading them must run
 * after the EntityManagerFactory exists. The String constants are compile-time values, usable at
 * any time and inside annotations.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * The provider pairs this class with MetadataItemEntity through this annotation and assigns each
 * static field whose name matches an entity attribute, so field names must track the entity's
 * field names exactly.
 */
@StaticMetamodel(MetadataItemEntity.class)
public abstract class MetadataItemEntity_ {

	/**
	 * Single-valued association to MetadataEntity; criteria code joins or navigates through it to
	 * filter on MetadataEntity's own attributes.
	 */
	public static volatile SingularAttribute<MetadataItemEntity, MetadataEntity> metadata;
	public static volatile SingularAttribute<MetadataItemEntity, Long> creatorId;
	/**
	 * Typed as java.util.Date, so criteria comparisons such as lessThan on this path take Date
	 * parameters.
	 */
	public static volatile SingularAttribute<MetadataItemEntity, Date> updatedDate;
	public static volatile SingularAttribute<MetadataItemEntity, String> objectType;
	public static volatile SingularAttribute<MetadataItemEntity, Long> spaceId;
	public static volatile SingularAttribute<MetadataItemEntity, String> parentObjectId;
	public static volatile SingularAttribute<MetadataItemEntity, Long> id;
	/**
	 * Entity type handle, usable for metamodel introspection of MetadataItemEntity's attributes
	 * and identifier.
	 */
	public static volatile EntityType<MetadataItemEntity> class_;
	public static volatile SingularAttribute<MetadataItemEntity, String> objectId;
	public static volatile SingularAttribute<MetadataItemEntity, Date> createdDate;
	/**
	 * String-to-String map attribute; joining it in a criteria query yields a MapJoin whose key()
	 * and value() expressions can be filtered separately.
	 */
	public static volatile MapAttribute<MetadataItemEntity, String, String> properties;

	/**
	 * Plain name of the metadata attribute, for string-based APIs such as Root.get(String) or
	 * annotation values; renaming the entity field without updating this constant breaks those
	 * lookups at run time.
	 */
	public static final String METADATA = "metadata";
	/**
	 * Query-name constants hold the exact names passed to EntityManager.createNamedQuery; a value
	 * that differs from the name declared for the entity makes that call throw
	 * IllegalArgumentException.
	 */
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_OBJECT_IDS = "SocMetadataItemEntity.getMetadataObjectIds";
	public static final String CREATOR_ID = "creatorId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_METADATA_ITEMS_BY_OBJECT = "SocMetadataItemEntity.deleteMetadataItemsByObject";
	/**
	 * Named query expected to return a minimum and maximum id, so a caller receives two values
	 * from one row rather than entities.
	 */
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_MIN_MAX_ID_BY_METADATA_ITEMS_TYPE_AND_UNTIL_CREATION_DATE = "SocMetadataItemEntity.getMinMaxIdByMetadataItemsTypeAndUntilCreationDate";
	public static final String UPDATED_DATE = "updatedDate";
	public static final String OBJECT_TYPE = "objectType";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_METADATA_ITEMS_BY_PARENT_OBJECT = "SocMetadataItemEntity.deleteMetadataItemsByParentObject";
	public static final String SPACE_ID = "spaceId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_NAME_AND_OBJECT_AND_SPACE_IDS = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObjectAndSpaceIds";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_NAME_AND_TYPE_AND_SPACE_IDS = "SocMetadataItemEntity.getMetadataItemsByMetadataNameAndTypeAndSpaceIds";
	public static final String PARENT_OBJECT_ID = "parentObjectId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_METADATA_ITEMS_BY_SPACE_ID = "SocMetadataItemEntity.deleteMetadataItemsBySpaceId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_BY_SPACE_ID_AND_AUDIENCE_ID = "SocMetadataItemEntity.getMetadataBySpaceIdAndAudienceId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_NAME_AND_OBJECT_TYPE_AND_ID = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObjectTypeAndId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_OBJECT_TYPE = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndObjectType";
	/**
	 * Name of the identifier attribute, matching the id handle above.
	 */
	public static final String ID = "id";
	public static final String OBJECT_ID = "objectId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_NAME_AND_OBJECT = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndNameAndObject";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_METADATA_ITEM_BY_ID = "SocMetadataItemEntity.deleteMetadataItemById";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_NAMES_BY_OBJECT = "SocMetadataItemEntity.getMetadataNamesByObject";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_BY_METADATA_ITEMS_TYPE_AND_UNTIL_CREATION_DATE = "SocMetadataItemEntity.deleteByMetadataItemsTypeAndUntilCreationDate";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_SORTED_METADATA_ITEMS_BY_METADATA_TYPE_AND_OBJECT = "SocMetadataItemEntity.getSortedMetadataItemsByMetadataTypeAndObject";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_NAME_AND_TYPE_AND_OBJECT_AND_METADATA_ITEM_PROPERTY = "SocMetadataItemEntity.getMetadataItemsByMetadataNameAndTypeAndObjectAndMetadataItemProperty";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_AND_OBJECT = "SocMetadataItemEntity.getMetadataItemsByMetadataAndObject";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_CREATOR = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndCreator";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_TYPE_AND_SPACE_ID_AND_CREATOR_ID = "SocMetadataItemEntity.getMetadataItemsByTypeAndSpaceIdAndCreatorId";
	public static final String CREATED_DATE = "createdDate";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_OBJECT = "SocMetadataItemEntity.getMetadataItemsByObject";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA_TYPE_AND_OBJECT = "SocMetadataItemEntity.getMetadataItemsByMetadataTypeAndObject";
	/**
	 * Count queries return a numeric result through getSingleResult rather than entity rows.
	 */
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_COUNT_METADATA_ITEMS_BY_METADATA_TYPE_AND_AUDIENCE_ID = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndAudienceId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_COUNT_METADATA_ITEMS_BY_METADATA_TYPE_AND_CREATOR = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndCreator";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_COUNT_METADATA_ITEMS_BY_METADATA_TYPE_AND_SPACES_ID_AND_CREATOR_ID = "SocMetadataItemEntity.countMetadataItemsByMetadataTypeAndSpacesIdAndCreatorId";
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_GET_METADATA_ITEMS_BY_METADATA = "SocMetadataItemEntity.getMetadataItemsByMetadata";
	/**
	 * Name of the map attribute, matching the properties handle, for joins built from a string.
	 */
	public static final String PROPERTIES = "properties";
	/**
	 * Bulk-delete query name; such queries run through executeUpdate, which needs an active
	 * transaction and bypasses entity lifecycle callbacks.
	 */
	public static final String QUERY_SOC_METADATA_ITEM_ENTITY_DELETE_METADATA_ITEMS_BY_METADATA = "SocMetadataItemEntity.deleteMetadataItemsByMetadata";

}
