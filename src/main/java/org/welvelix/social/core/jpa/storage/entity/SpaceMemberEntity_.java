/*
 * Describes the persistent shape of SpaceMemberEntity so that Criteria queries and named-query
 * lookups can refer to it by type rather than by hand-typed strings. The String constants hold
 * attribute names and named-query names. The volatile static fields are null in this class and are
 * filled in by the JPA provider when the persistence unit starts, so reading them before then
 * yields null. Each TypedQueryReference field pairs with a QUERY_ constant of the same suffix and
 * declares that query's result type.
 */
package org.welvelix.social.core.jpa.storage.entity;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.Date;

/**
 * Abstract because it is never instantiated; only its static members are used. The annotation
 * tells the provider which entity's metamodel to bind into the static fields below.
 */
@StaticMetamodel(SpaceMemberEntity.class)
public abstract class SpaceMemberEntity_ {

  /**
   * Attribute-name constants: each string must equal the matching entity property name, because
   * string-based paths such as root.get(USER_ID) are resolved by that name at runtime, and
   * renaming the entity field without updating the string breaks them.
   */
  public static final String                                     ID                                                     = "id";

  public static final String                                     SPACE                                                  = "space";

  public static final String                                     USER_ID                                                = "userId";

  public static final String                                     STATUS                                                 = "status";

  /**
   * The lastAccess attribute is typed as java.util.Date below, while createdDate uses Instant, so
   * predicates on the two need different parameter types.
   */
  public static final String                                     LAST_ACCESS                                            = "lastAccess";

  public static final String                                     VISITED                                                = "visited";

  public static final String                                     CREATED_DATE                                           = "createdDate";

  /**
   * Named-query names: each must match the name of a query declared for the entity, since
   * createNamedQuery with an unknown name throws IllegalArgumentException when the query is built.
   */
  public static final String                                     QUERY_SPACE_MEMBER_GET_SPACE_MEMBERSHIP_DATE           =
                                                                                               "SpaceMember.getSpaceMembershipDate";

  public static final String                                     QUERY_SPACE_MEMBER_GET_STATUSES_BY_SPACE_AND_USER      =
                                                                                                    "SpaceMember.getStatusesBySpaceAndUser";

  public static final String                                     QUERY_SPACE_MEMBER_GET_MEMBERS_AMONG                   =
                                                                                      "SpaceMember.getMembersAmong";

  public static final String                                     QUERY_SPACE_MEMBER_DELETE_BY_SPACE                     =
                                                                                    "SpaceMember.deleteBySpace";

  public static final String                                     QUERY_SPACE_MEMBER_GET_SPACE_IDENTITIES_ID_BY_MEMBER_ID =
                                                                                                         "SpaceMember.getSpaceIdentitiesIdByMemberId";

  public static final String                                     QUERY_SPACE_MEMBER_GET_SPACE_ID_BY_MEMBER_ID           =
                                                                                                "SpaceMember.getSpaceIdByMemberId";

  public static final String                                     QUERY_SPACE_MEMBER_GET_SPACE_MEMBERS_BY_STATUS         =
                                                                                                "SpaceMember.getSpaceMembersByStatus";

  public static final String                                     QUERY_SPACE_MEMBER_COUNT_SPACE_MEMBERS_BY_STATUS       =
                                                                                                  "SpaceMember.countSpaceMembersByStatus";

  public static final String                                     QUERY_SPACE_MEMBER_GET_MEMBER                          =
                                                                               "SpaceMember.getMember";

  public static final String                                     QUERY_SPACE_MEMBER_DELETE_BY_USERNAME                  =
                                                                                  "SpaceMember.deleteByUsername";

  public static final String                                     QUERY_SPACE_MEMBER_GET_SPACE_MEMBER_SHIP               =
                                                                                          "SpaceMember.getSpaceMemberShip";

  public static final String                                     QUERY_SPACE_MEMBER_COUNT_PENDING_SPACE_REQUESTS_TO_MANAGE =
                                                                                               "SpaceMember.countPendingSpaceRequestsToManage";

  public static final String                                     QUERY_SPACE_MEMBER_GET_PENDING_SPACE_REQUESTS_TO_MANAGE =
                                                                                            "SpaceMember.getPendingSpaceRequestsToManage";

  public static final String                                     QUERY_SPACE_MEMBER_GET_DISABLED_SPACE_MEMBERS          =
                                                                                               "SpaceMember.getDisabledSpaceMembers";

  public static final String                                     QUERY_SPACE_MEMBER_COUNT_DISABLED_SPACE_MEMBERS        =
                                                                                                 "SpaceMember.countDisabledSpaceMembers";

  /**
   * Set by the provider at startup; volatile so that threads reading these fields after
   * initialization see the assigned values.
   */
  public static volatile EntityType<SpaceMemberEntity>           class_;

  /**
   * The second type argument is the attribute's Java type, so a predicate on status takes a
   * SpaceMembershipStatus and one on id takes a Long without casts; space refers to SpaceEntity
   * and can therefore be used as a join.
   */
  public static volatile SingularAttribute<SpaceMemberEntity, Long> id;

  public static volatile SingularAttribute<SpaceMemberEntity, SpaceEntity> space;

  public static volatile SingularAttribute<SpaceMemberEntity, String> userId;

  public static volatile SingularAttribute<SpaceMemberEntity, SpaceMembershipStatus> status;

  public static volatile SingularAttribute<SpaceMemberEntity, Date> lastAccess;

  public static volatile SingularAttribute<SpaceMemberEntity, Boolean> visited;

  public static volatile SingularAttribute<SpaceMemberEntity, Instant> createdDate;

  /**
   * Typed references to the named queries listed above; the type parameter is the declared result
   * type, for example Instant for the membership date and Long for counts and id lookups.
   */
  public static volatile TypedQueryReference<Instant>              _SpaceMember_getSpaceMembershipDate_;

  public static volatile TypedQueryReference<SpaceMembershipStatus> _SpaceMember_getStatusesBySpaceAndUser_;

  public static volatile TypedQueryReference<String>               _SpaceMember_getMembersAmong_;

  /**
   * Declared with Object because a delete query yields no typed result rows, only an affected-row
   * count when executed.
   */
  public static volatile TypedQueryReference<Object>               _SpaceMember_deleteBySpace_;

  public static volatile TypedQueryReference<Long>                 _SpaceMember_getSpaceIdentitiesIdByMemberId_;

  public static volatile TypedQueryReference<Long>                 _SpaceMember_getSpaceIdByMemberId_;

  public static volatile TypedQueryReference<String>               _SpaceMember_getSpaceMembersByStatus_;

  public static volatile TypedQueryReference<Long>                 _SpaceMember_countSpaceMembersByStatus_;

  /**
   * getMember and getSpaceMemberShip both return whole SpaceMemberEntity rows rather than a single
   * column.
   */
  public static volatile TypedQueryReference<SpaceMemberEntity>    _SpaceMember_getMember_;

  public static volatile TypedQueryReference<Object>               _SpaceMember_deleteByUsername_;

  public static volatile TypedQueryReference<SpaceMemberEntity>    _SpaceMember_getSpaceMemberShip_;

  public static volatile TypedQueryReference<Long>                 _SpaceMember_countPendingSpaceRequestsToManage_;

  /**
   * Object[] because each result row carries several selected values instead of a single entity or
   * scalar.
   */
  public static volatile TypedQueryReference<Object[]>             _SpaceMember_getPendingSpaceRequestsToManage_;

  public static volatile TypedQueryReference<String>               _SpaceMember_getDisabledSpaceMembers_;

  public static volatile TypedQueryReference<Long>                 _SpaceMember_countDisabledSpaceMembers_;

}
