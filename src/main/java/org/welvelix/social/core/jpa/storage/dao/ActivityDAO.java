/*
 * Reads one stream owner's activities, newest first, inside an optional window of ids, either as a
 * page or as a count. Both methods turn a null bound into an open end in the same way: beforeId
 * becomes Long.MAX_VALUE and afterId becomes 0. So a page and a count called with the same owner
 * and bounds cover the same rows.
 */
package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ActivityEntity;

/**
 * The activities of the streams, newest first. A stream's page may be bounded by activity ids:
 * only those older than {@code beforeId} and newer than {@code afterId}, each null for no bound.
 */
@Component
public class ActivityDAO extends GenericDAOJPAImpl<ActivityEntity, Long> {

  /**
   * Both bounds are strict. With beforeId 120 and afterId 100, only ids 101 to 119 qualify, and
   * the two cursor activities are left out. The offset and limit then cut this id-descending list.
   */
  public List<ActivityEntity> getActivitiesOfStream(long ownerId, Long beforeId, Long afterId, int offset, int limit) {
    return inTransaction(() -> getEntityManager().createQuery("SELECT a FROM SocActivity a WHERE a.ownerId = :ownerId"
        + " AND a.id < :beforeId AND a.id > :afterId ORDER BY a.id DESC", ActivityEntity.class)
                                                 .setParameter("ownerId", ownerId)
                                                 .setParameter("beforeId", beforeId == null ? Long.MAX_VALUE : beforeId)
                                                 .setParameter("afterId", afterId == null ? 0L : afterId)
                                                 .setFirstResult(offset)
                                                 .setMaxResults(limit)
                                                 .getResultList());
  }

  /**
   * Takes no offset or limit, so it counts the whole window. The Long that COUNT returns is
   * narrowed to int.
   */
  public int countActivitiesOfStream(long ownerId, Long beforeId, Long afterId) {
    return inTransaction(() -> getEntityManager().createQuery("SELECT COUNT(a) FROM SocActivity a WHERE a.ownerId = :ownerId"
        + " AND a.id < :beforeId AND a.id > :afterId", Long.class)
                                                 .setParameter("ownerId", ownerId)
                                                 .setParameter("beforeId", beforeId == null ? Long.MAX_VALUE : beforeId)
                                                 .setParameter("afterId", afterId == null ? 0L : afterId)
                                                 .getSingleResult()).intValue();
  }
}
