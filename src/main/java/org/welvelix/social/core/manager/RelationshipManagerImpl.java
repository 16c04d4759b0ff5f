/*
 * Answers connection questions from connection rows, each holding a sender id, a receiver id and a
 * status. Pending and confirmed lists come from the DAO as numeric ids and are narrowed by
 * matching. matching runs the user profile search and keeps the identities whose id is in that
 * collection, so the results follow the search's order. An invitation adds a pending row only when
 * the DAO returns none for the pair. A confirmation sets the sender's row to confirmed and
 * reindexes both profiles.
 */
package org.welvelix.social.core.manager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.commons.utils.ListAccessImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The lists match the filter as the identity search does, the filter's viewer left out. A
 * confirmed connection reindexes both profiles, whose documents list their connections.
 */
@Service
public class RelationshipManagerImpl implements RelationshipManager {

  private final ConnectionDAO   connectionDAO;

  private final IdentityStorage identityStorage;

  private final IndexingService indexingService;

  public RelationshipManagerImpl(ConnectionDAO connectionDAO, IdentityStorage identityStorage, IndexingService indexingService) {
    this.connectionDAO = connectionDAO;
    this.identityStorage = identityStorage;
    this.indexingService = indexingService;
  }

  @Override
  public ListAccess<Identity> getOutgoingByFilter(Identity identity, ProfileFilter profileFilter) {
    // Outgoing requests are the pending rows where the identity is the sender, so their receivers
    // are listed.
    return matching(connectionDAO.getReceiverIds(id(identity), Relationship.Type.PENDING, 0, 0), profileFilter);
  }

  @Override
  public ListAccess<Identity> getIncomingByFilter(Identity identity, ProfileFilter profileFilter) {
    // Incoming requests are the pending rows where the identity is the receiver, so their senders
    // are listed.
    return matching(connectionDAO.getSenderIds(id(identity), Relationship.Type.PENDING, 0, 0), profileFilter);
  }

  @Override
  public ListAccess<Identity> getConnectionsByFilter(Identity identity, ProfileFilter profileFilter) {
    // A confirmed row may hold the identity on either side, so its senders and receivers are
    // merged; the set drops an id found on both sides.
    Set<Long> connections = new HashSet<>(connectionDAO.getSenderIds(id(identity), Relationship.Type.CONFIRMED, 0, 0));
    connections.addAll(connectionDAO.getReceiverIds(id(identity), Relationship.Type.CONFIRMED, 0, 0));
    return matching(connections, profileFilter);
  }

  @Override
  public Relationship.Type getStatus(Identity identity, Identity otherIdentity) {
    ConnectionEntity connection = connectionDAO.getConnection(id(identity), id(otherIdentity));
    return connection == null ? null : connection.getStatus();
  }

  @Override
  public void inviteToConnect(Identity sender, Identity receiver) {
    // Any row the DAO returns for the pair, whatever its status, makes this call do nothing.
    if (connectionDAO.getConnection(id(sender), id(receiver)) == null) {
      connectionDAO.create(new ConnectionEntity(id(sender), id(receiver), Relationship.Type.PENDING));
    }
  }

  /**
   * @throws IllegalStateException when the sender asked the receiver nothing
   */
  @Override
  public void confirm(Identity sender, Identity receiver) {
    ConnectionEntity connection = connectionDAO.getConnection(id(sender), id(receiver));
    // The row must name the sender as its sender. A row that the receiver sent is refused, so a
    // user cannot confirm a request they made themselves.
    if (connection == null || connection.getSenderId() != id(sender)) {
      throw new IllegalStateException(sender.getRemoteId() + " asked " + receiver.getRemoteId() + " no connection");
    }
    connection.setStatus(Relationship.Type.CONFIRMED);
    connectionDAO.update(connection);
    // Both profiles are reindexed after the update so that their documents list the new
    // connection.
    indexingService.reindex("profile", sender.getId());
    indexingService.reindex("profile", receiver.getId());
  }

  private ListAccess<Identity> matching(Collection<Long> identityIds, ProfileFilter profileFilter) {
    return new ListAccessImpl<>(Identity.class,
                                identityStorage.getIdentitiesByProfileFilter(Identity.USER_PROVIDER, profileFilter)
                                               .stream()
                                               .filter(identity -> identityIds.contains(id(identity)))
                                               .toList());
  }

  /**
   * Identity ids are decimal strings of the numbers the connection rows hold; an id that isn't
   * numeric throws a NumberFormatException.
   */
  private static long id(Identity identity) {
    return Long.parseLong(identity.getId());
  }
}
