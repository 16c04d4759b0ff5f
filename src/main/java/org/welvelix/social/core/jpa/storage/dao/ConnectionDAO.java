package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import jakarta.persistence.TypedQuery;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * The relationships between user identities, in the order they were made; a limit of 0 returns
 * them all.
 */
@Component
public class ConnectionDAO extends GenericDAOJPAImpl<ConnectionEntity, Long> {

  /**
   * @return the identities that sent the identity a relationship of that status
   */
  public List<Long> getSenderIds(long receiverId, Relationship.Type status, int offset, int limit) {
    return ids("SELECT c.senderId FROM SocConnection c WHERE c.receiverId = :identityId AND c.status = :status ORDER BY c.id",
               receiverId,
               status,
               offset,
               limit);
  }

  /**
   * @return the identities the identity sent a relationship of that status
   */
  public List<Long> getReceiverIds(long senderId, Relationship.Type status, int offset, int limit) {
    return ids("SELECT c.receiverId FROM SocConnection c WHERE c.senderId = :identityId AND c.status = :status ORDER BY c.id",
               senderId,
               status,
               offset,
               limit);
  }

  /**
   * @return the relationship between the two identities, whichever sent it; null if none
   */
  public ConnectionEntity getConnection(long identityId, long otherIdentityId) {
    return inTransaction(() -> getEntityManager().createQuery("SELECT c FROM SocConnection c WHERE c.senderId = :identityId"
        + " AND c.receiverId = :otherId OR c.senderId = :otherId AND c.receiverId = :identityId ORDER BY c.id", ConnectionEntity.class)
                                                 .setParameter("identityId", identityId)
                                                 .setParameter("otherId", otherIdentityId)
                                                 .setMaxResults(1)
                                                 .getResultStream()
                                                 .findFirst()
                                                 .orElse(null));
  }

  private List<Long> ids(String query, long identityId, Relationship.Type status, int offset, int limit) {
    return inTransaction(() -> {
      TypedQuery<Long> ids = getEntityManager().createQuery(query, Long.class)
                                               .setParameter("identityId", identityId)
                                               .setParameter("status", status)
                                               .setFirstResult(offset);
      if (limit > 0) {
        ids.setMaxResults(limit);
      }
      return ids.getResultList();
    });
  }
}
