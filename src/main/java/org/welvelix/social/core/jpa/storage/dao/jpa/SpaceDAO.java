package org.welvelix.social.core.jpa.storage.dao.jpa;

import java.util.List;

import jakarta.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;

@Component
public class SpaceDAO extends GenericDAOJPAImpl<SpaceEntity, Long> {

  /**
   * Reads the row as the database holds it for this transaction (its own changes included), even
   * when the persistence context holds an older copy of the space.
   *
   * @return a detached copy with its members and extended properties, null if none
   */
  public SpaceEntity findCommitted(long id) {
    return inTransaction(() -> {
      Session session = getEntityManager().unwrap(Session.class);
      session.flush();
      // A session of its own, on the same connection and transaction, has an empty persistence context
      try (Session reader = session.sessionWithOptions().connection().openSession()) {
        SpaceEntity space = reader.find(SpaceEntity.class, id);
        if (space != null) {
          Hibernate.initialize(space.getMembers());
          Hibernate.initialize(space.getExtendedProperties());
        }
        return space;
      }
    });
  }

  /**
   * @return the id of the first space of that pretty name, null if none
   */
  public Long findIdByPrettyName(String prettyName) {
    return findId("SELECT s.id FROM SocSpaceEntity s WHERE s.prettyName = :value ORDER BY s.id", prettyName);
  }

  /**
   * @return the id of the first space of that group, null if none
   */
  public Long findIdByGroupId(String groupId) {
    return findId("SELECT s.id FROM SocSpaceEntity s WHERE s.groupId = :value ORDER BY s.id", groupId);
  }

  /**
   * @return the ids of the spaces created last, the latest first
   */
  public List<Long> getLastSpaces(int limit) {
    return inTransaction(() -> getEntityManager().createQuery("SELECT s.id FROM SocSpaceEntity s ORDER BY s.id DESC", Long.class)
                                                 .setMaxResults(limit)
                                                 .getResultList());
  }

  /**
   * @return the stored parent of the space, null for a root space or a space that does not exist
   */
  public Long getParentSpaceId(long id) {
    List<Long> parentSpaceIds = inTransaction(() -> getEntityManager().createQuery("SELECT s.parentSpaceId FROM SocSpaceEntity s"
        + " WHERE s.id = :id", Long.class).setParameter("id", id).getResultList());
    return parentSpaceIds.isEmpty() ? null : parentSpaceIds.getFirst();
  }

  /**
   * Locks the row of the space until the end of the transaction, and reads it again.
   *
   * @return the space, null if none
   */
  public SpaceEntity findForUpdate(long id) {
    return inTransaction(() -> lock(id));
  }

  /**
   * Locks the row of the space until the end of the transaction.
   *
   * @return its stored parent, 0 for a root space, null if the space does not exist
   */
  public Long findParentSpaceIdForUpdate(long id) {
    return inTransaction(() -> {
      SpaceEntity space = lock(id);
      if (space == null) {
        return null;
      }
      return space.getParentSpaceId() == null ? 0L : space.getParentSpaceId();
    });
  }

  private SpaceEntity lock(long id) {
    EntityManager entityManager = getEntityManager();
    // The database locks a row when it is written, not when it is selected for update
    int locked = entityManager.createQuery("UPDATE SocSpaceEntity s SET s.templateId = s.templateId WHERE s.id = :id")
                              .setParameter("id", id)
                              .executeUpdate();
    if (locked == 0) {
      return null;
    }
    SpaceEntity space = entityManager.find(SpaceEntity.class, id);
    // An entity already in the persistence context may be older than the locked row
    entityManager.refresh(space);
    return space;
  }

  private Long findId(String query, String value) {
    return inTransaction(() -> getEntityManager().createQuery(query, Long.class)
                                                 .setParameter("value", value)
                                                 .setMaxResults(1)
                                                 .getResultStream()
                                                 .findFirst()
                                                 .orElse(null));
  }
}
