/*
 * Reads space membership rows through named queries referenced by SpaceMemberEntity_ constants.
 * Each call binds the space id, user id and status it needs, and getMembersAmong also binds the
 * user provider. Every query runs inside inTransaction, and its rows are reshaped on the way out:
 * a single row or null, an EnumSet of statuses, lists of user ids or space ids, or a HashSet of
 * user ids. No method pages its results.
 */
package org.welvelix.social.core.jpa.storage.dao;

import static org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity_.QUERY_SPACE_MEMBER_GET_MEMBERS_AMONG;
import static org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity_.QUERY_SPACE_MEMBER_GET_SPACE_ID_BY_MEMBER_ID;
import static org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity_.QUERY_SPACE_MEMBER_GET_SPACE_MEMBERS_BY_STATUS;
import static org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity_.QUERY_SPACE_MEMBER_GET_SPACE_MEMBER_SHIP;
import static org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity_.QUERY_SPACE_MEMBER_GET_STATUSES_BY_SPACE_AND_USER;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity;

/**
 * Membership rows, read as the database holds them.
 */
@Component
public class SpaceMemberDAO extends GenericDAOJPAImpl<SpaceMemberEntity, Long> {

  /**
   * @return the row of that status, null if none
   */
  public SpaceMemberEntity getSpaceMemberShip(String userId, long spaceId, SpaceMembershipStatus status) {
    // findFirst keeps one row if several match, and which one depends on the named query's
    // ordering. An empty result gives null.
    return inTransaction(() -> getEntityManager().createNamedQuery(QUERY_SPACE_MEMBER_GET_SPACE_MEMBER_SHIP, SpaceMemberEntity.class)
                                                 .setParameter("spaceId", spaceId)
                                                 .setParameter("userId", userId)
                                                 .setParameter("status", status)
                                                 .getResultStream()
                                                 .findFirst()
                                                 .orElse(null));
  }

  /**
   * Copies the statuses into a fresh EnumSet, so duplicate rows collapse and iteration follows the
   * enum's declaration order. A user with no row gets an empty, modifiable set.
   */
  public Set<SpaceMembershipStatus> getStatuses(long spaceId, String userId) {
    Set<SpaceMembershipStatus> statuses = EnumSet.noneOf(SpaceMembershipStatus.class);
    statuses.addAll(inTransaction(() -> getEntityManager().createNamedQuery(QUERY_SPACE_MEMBER_GET_STATUSES_BY_SPACE_AND_USER,
                                                                            SpaceMembershipStatus.class)
                                                          .setParameter("spaceId", spaceId)
                                                          .setParameter("userId", userId)
                                                          .getResultList()));
    return statuses;
  }

  /**
   * @return the users holding a row of that status, in the order of their rows
   */
  public List<String> getSpaceMembers(long spaceId, SpaceMembershipStatus status) {
    // Returns every matching row's user at once, with no offset or limit.
    return inTransaction(() -> getEntityManager().createNamedQuery(QUERY_SPACE_MEMBER_GET_SPACE_MEMBERS_BY_STATUS, String.class)
                                                 .setParameter("spaceId", spaceId)
                                                 .setParameter("status", status)
                                                 .getResultList());
  }

  /**
   * @return the given users holding one of the statuses whose user identity is enabled and not
   *         deleted
   */
  public Set<String> getMembersAmong(long spaceId, Collection<String> userIds, Set<SpaceMembershipStatus> statuses) {
    // An empty userIds returns at once, so no query runs with an empty IN list. A null collection
    // throws NullPointerException here.
    if (userIds.isEmpty()) {
      return new HashSet<>();
    }
    // The HashSet drops duplicates and any order the query produced. Identity.USER_PROVIDER is
    // bound as providerId for the identity check.
    return new HashSet<>(inTransaction(() -> getEntityManager().createNamedQuery(QUERY_SPACE_MEMBER_GET_MEMBERS_AMONG, String.class)
                                                               .setParameter("spaceId", spaceId)
                                                               .setParameter("userIds", userIds)
                                                               .setParameter("statuses", statuses)
                                                               .setParameter("providerId", Identity.USER_PROVIDER)
                                                               .getResultList()));
  }

  /**
   * @return the spaces where the user holds a row of that status
   */
  public List<Long> getSpaceIdsByMember(String userId, SpaceMembershipStatus status) {
    // Lists every space id for that user and status, without paging.
    return inTransaction(() -> getEntityManager().createNamedQuery(QUERY_SPACE_MEMBER_GET_SPACE_ID_BY_MEMBER_ID, Long.class)
                                                 .setParameter("userId", userId)
                                                 .setParameter("status", status)
                                                 .getResultList());
  }
}
