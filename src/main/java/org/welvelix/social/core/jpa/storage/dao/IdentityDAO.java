/*
 * Queries SOC_IDENTITIES in four ways: a single lookup by provider and remote id, keyset pages of
 * identity ids for a provider, the identities of a space's members, and a name search. The keyset
 * methods return ids strictly above afterId in ascending order, so a caller pages on by passing
 * back the last id it received. They hand their query either to ids or straight to page, and page
 * sets the limit only when it is positive. Every query except the provider and remote id lookup
 * skips deleted identities, and each runs inside inTransaction.
 */
package org.welvelix.social.core.jpa.storage.dao;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.List;
import java.util.Locale;

import jakarta.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;

/**
 * Identities, with keyset queries: ids strictly greater than a cursor, in ascending order, deleted
 * identities left out; a limit of 0 returns every match.
 */
@Component
public class IdentityDAO extends GenericDAOJPAImpl<IdentityEntity, Long> {

  /**
   * @return the identity of that provider and remote id, null if none
   */
  public IdentityEntity findByProviderAndRemoteId(String providerId, String remoteId) {
    // There is no deleted filter here, so a deleted identity is still found. If several rows share
    // the provider and remote id, ORDER BY i.id with one result returns the one with the lowest
    // id.
    return inTransaction(() -> getEntityManager().createQuery("SELECT i FROM SocIdentityEntity i"
        + " WHERE i.providerId = :providerId AND i.remoteId = :remoteId ORDER BY i.id", IdentityEntity.class)
                                                 .setParameter("providerId", providerId)
                                                 .setParameter("remoteId", remoteId)
                                                 .setMaxResults(1)
                                                 .getResultStream()
                                                 .findFirst()
                                                 .orElse(null));
  }

  /** Disabled identities are listed too. */
  public List<Long> getIdsByProviderAfterId(String providerId, long afterId, int limit) {
    // Only the deleted flag filters rows. Example: with ids 3, 5, 8 and 9 not deleted, afterId 3
    // and limit 2 give [5, 8], and the next call with afterId 8 gives [9].
    return ids("SELECT i.id FROM SocIdentityEntity i WHERE i.providerId = :providerId AND i.deleted = false"
        + " AND i.id > :afterId ORDER BY i.id", providerId, afterId, limit);
  }

  /**
   * Uses the same keyset paging as the method above, narrowed to identities whose enabled flag is
   * false.
   */
  public List<Long> getDisabledIdsByProviderAfterId(String providerId, long afterId, int limit) {
    return ids("SELECT i.id FROM SocIdentityEntity i WHERE i.providerId = :providerId AND i.deleted = false"
        + " AND i.enabled = false AND i.id > :afterId ORDER BY i.id", providerId, afterId, limit);
  }

  /**
   * @return the identities holding the property, whatever its value; disabled ones too
   */
  public List<Long> getIdsHoldingPropertyAfterId(String providerId, String propertyName, long afterId, int limit) {
    // This is an inner join on the property map, so an identity without that key drops out.
    // Because a map holds one value per key, an identity matches at most once and needs no
    // DISTINCT.
    return inTransaction(() -> page(getEntityManager().createQuery("SELECT i.id FROM SocIdentityEntity i JOIN i.properties p"
        + " WHERE i.providerId = :providerId AND i.deleted = false AND KEY(p) = :name AND i.id > :afterId ORDER BY i.id",
                                                                   Long.class)
                                                      .setParameter("providerId", providerId)
                                                      .setParameter("name", propertyName)
                                                      .setParameter("afterId", afterId),
                                    limit));
  }

  /**
   * @return the identities, not deleted, of the users holding that status in the space, by user name
   */
  public List<IdentityEntity> getSpaceMembers(long spaceId, SpaceMembershipStatus status, long offset, long limit) {
    // Offset and limit arrive as long and are cast to int. A limit of 0 or below leaves the result
    // unbounded.
    return inTransaction(() -> {
      // Matches each membership row's user id against an identity's remote id. Only identities of
      // Identity.USER_PROVIDER qualify, and the results sort by that remote id.
      TypedQuery<IdentityEntity> query = getEntityManager().createQuery("SELECT i FROM SocIdentityEntity i, SocSpaceMember m"
          + " WHERE m.space.id = :spaceId AND m.status = :status AND i.providerId = :providerId AND i.remoteId = m.userId"
          + " AND i.deleted = false ORDER BY i.remoteId", IdentityEntity.class)
                                                           .setParameter("spaceId", spaceId)
                                                           .setParameter("status", status)
                                                           .setParameter("providerId", Identity.USER_PROVIDER)
                                                           .setFirstResult((int) offset);
      if (limit > 0) {
        query.setMaxResults((int) limit);
      }
      return query.getResultList();
    });
  }

  /**
   * Shared by the two provider keyset methods. The query text must declare :providerId and
   * :afterId, or binding the parameters fails.
   */
  private List<Long> ids(String query, String providerId, long afterId, int limit) {
    return inTransaction(() -> page(getEntityManager().createQuery(query, Long.class)
                                                      .setParameter("providerId", providerId)
                                                      .setParameter("afterId", afterId),
                                    limit));
  }

  /**
   * Opens no transaction of its own; both callers invoke it inside inTransaction. A limit of 0 or
   * below returns every match.
   */
  private static List<Long> page(TypedQuery<Long> query, int limit) {
    if (limit > 0) {
      query.setMaxResults(limit);
    }
    return query.getResultList();
  }

  /**
   * @param name text searched, case-insensitively, in the remote id, first and last names; null
   *          for any
   * @param enabledOnly whether disabled identities are left out
   * @param excludedId identity left out
   * @return the identities of the provider matching, not deleted, by remote id
   */
  public List<IdentityEntity> findByProfileFilter(String providerId, String name, boolean enabledOnly, long excludedId) {
    // The pattern is the trimmed, lower-cased name wrapped in %, so " Ann " becomes %ann% and
    // matches remote id joann or a first name Anna. A null or blank name gives %%, which every
    // non-null remote id matches, so the whole provider returns. LEFT JOIN keeps identities
    // without properties searchable by remote id, and DISTINCT drops the repeat when both names
    // match. When enabledOnly is false, the enabled test is bypassed. Locale.ROOT avoids
    // locale-specific case rules.
    return inTransaction(() -> getEntityManager().createQuery("SELECT DISTINCT i FROM SocIdentityEntity i LEFT JOIN i.properties p"
        + " WHERE i.providerId = :providerId AND i.deleted = false AND (:enabledOnly = false OR i.enabled = true)"
        + " AND i.id <> :excludedId AND (LOWER(i.remoteId) LIKE :name"
        + " OR KEY(p) IN :nameProperties AND LOWER(VALUE(p)) LIKE :name) ORDER BY i.remoteId", IdentityEntity.class)
                                                 .setParameter("providerId", providerId)
                                                 .setParameter("enabledOnly", enabledOnly)
                                                 .setParameter("excludedId", excludedId)
                                                 .setParameter("name", "%" + StringUtils.lowerCase(StringUtils.trimToEmpty(name), Locale.ROOT) + "%")
                                                 .setParameter("nameProperties", List.of(Profile.FIRST_NAME, Profile.LAST_NAME))
                                                 .getResultList());
  }
}
