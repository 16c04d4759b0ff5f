package org.welvelix.social.core.manager;

import org.springframework.stereotype.Service;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * Connections in the database; a confirmed connection reindexes both profiles, whose documents
 * list their connections.
 */
@Service
public class RelationshipManagerImpl implements RelationshipManager {

  private final ConnectionDAO   connectionDAO;

  private final IndexingService indexingService;

  public RelationshipManagerImpl(ConnectionDAO connectionDAO, IndexingService indexingService) {
    this.connectionDAO = connectionDAO;
    this.indexingService = indexingService;
  }

  @Override
  public Relationship.Type getStatus(Identity identity, Identity otherIdentity) {
    ConnectionEntity connection = connectionDAO.getConnection(Long.parseLong(identity.getId()), Long.parseLong(otherIdentity.getId()));
    return connection == null ? null : connection.getStatus();
  }

  @Override
  public void inviteToConnect(Identity sender, Identity receiver) {
    if (connectionDAO.getConnection(Long.parseLong(sender.getId()), Long.parseLong(receiver.getId())) == null) {
      ConnectionEntity connection = new ConnectionEntity();
      connection.setSenderId(Long.parseLong(sender.getId()));
      connection.setReceiverId(Long.parseLong(receiver.getId()));
      connection.setStatus(Relationship.Type.PENDING);
      connectionDAO.create(connection);
    }
  }

  /**
   * @throws IllegalStateException when the sender asked the receiver nothing
   */
  @Override
  public void confirm(Identity sender, Identity receiver) {
    ConnectionEntity connection = connectionDAO.getConnection(Long.parseLong(sender.getId()), Long.parseLong(receiver.getId()));
    if (connection == null || connection.getSenderId() != Long.parseLong(sender.getId())) {
      throw new IllegalStateException(sender.getRemoteId() + " asked " + receiver.getRemoteId() + " no connection");
    }
    connection.setStatus(Relationship.Type.CONFIRMED);
    connectionDAO.update(connection);
    indexingService.reindex("profile", sender.getId());
    indexingService.reindex("profile", receiver.getId());
  }
}
