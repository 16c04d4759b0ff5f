package org.welvelix.social.core.manager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.commons.utils.ListAccessImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.entity.ConnectionEntity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The lists match the filter as the identity search does, the filter's viewer left out.
 */
@Service
public class RelationshipManagerImpl implements RelationshipManager {

  private final ConnectionDAO   connectionDAO;

  private final IdentityStorage identityStorage;

  public RelationshipManagerImpl(ConnectionDAO connectionDAO, IdentityStorage identityStorage) {
    this.connectionDAO = connectionDAO;
    this.identityStorage = identityStorage;
  }

  @Override
  public ListAccess<Identity> getOutgoingByFilter(Identity identity, ProfileFilter profileFilter) {
    return matching(connectionDAO.getReceiverIds(id(identity), Relationship.Type.PENDING, 0, 0), profileFilter);
  }

  @Override
  public ListAccess<Identity> getIncomingByFilter(Identity identity, ProfileFilter profileFilter) {
    return matching(connectionDAO.getSenderIds(id(identity), Relationship.Type.PENDING, 0, 0), profileFilter);
  }

  @Override
  public ListAccess<Identity> getConnectionsByFilter(Identity identity, ProfileFilter profileFilter) {
    Set<Long> connections = new HashSet<>(connectionDAO.getSenderIds(id(identity), Relationship.Type.CONFIRMED, 0, 0));
    connections.addAll(connectionDAO.getReceiverIds(id(identity), Relationship.Type.CONFIRMED, 0, 0));
    return matching(connections, profileFilter);
  }

  @Override
  public Relationship.Type getStatus(Identity identity, Identity otherIdentity) {
    ConnectionEntity connection = connectionDAO.getConnection(id(identity), id(otherIdentity));
    return connection == null ? null : connection.getStatus();
  }

  private ListAccess<Identity> matching(Collection<Long> identityIds, ProfileFilter profileFilter) {
    return new ListAccessImpl<>(Identity.class,
                                identityStorage.getIdentitiesByProfileFilter(Identity.USER_PROVIDER, profileFilter)
                                               .stream()
                                               .filter(identity -> identityIds.contains(id(identity)))
                                               .toList());
  }

  private static long id(Identity identity) {
    return Long.parseLong(identity.getId());
  }
}
