package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import org.springframework.stereotype.Component;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * Connections between identities, listed in creation order.
 */
@Component
public class ConnectionDAO extends GenericDAOJPAImpl<ConnectionEntity, Long> {

  /**
   * @return the senders of the connections of that status received by the identity
   */
  public List<Long> getSenderIds(long identityId, Relationship.Type status, int offset, int limit) {
    return ids("SELECT c.senderId FROM SocConnection c WHERE c.receiverId = :id AND c.status = :status ORDER BY c.id",
               identityId,
               status,
               offset,
               limit);
  }

  /**
   * @return the receivers of the connections of that status sent by the identity
   */
  public List<Long> getReceiverIds(long identityId, Relationship.Type status, int offset, int limit) {
    return ids("SELECT c.receiverId FROM SocConnection c WHERE c.senderId = :id AND c.status = :status ORDER BY c.id",
               identityId,
               status,
               offset,
               limit);
  }

  /**
   * @return the connection between the two identities, whichever sent it; null if none
   */
  public ConnectionEntity getConnection(long identityId, long otherIdentityId) {
    return inTransaction(() -> getEntityManager().createQuery("SELECT c FROM SocConnection c WHERE (c.senderId = :id AND c.receiverId = :other)"
        + " OR (c.senderId = :other AND c.receiverId = :id)", ConnectionEntity.class)
                                                 .setParameter("id", identityId)
                                                 .setParameter("other", otherIdentityId)
                                                 .getResultStream()
                                                 .findFirst()
                                                 .orElse(null));
  }

  private List<Long> ids(String query, long identityId, Relationship.Type status, int offset, int limit) {
    return inTransaction(() -> getEntityManager().createQuery(query, Long.class)
                                                 .setParameter("id", identityId)
                                                 .setParameter("status", status)
                                                 .setFirstResult(offset)
                                                 .setMaxResults(limit)
                                                 .getResultList());
  }
}
