package org.welvelix.social.core.manager;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * The relationships between users: connection requests and connections.
 */
public interface RelationshipManager {

  /**
   * @return the users the identity asked to connect, who have not answered, matching the filter
   */
  ListAccess<Identity> getOutgoingByFilter(Identity identity, ProfileFilter profileFilter);

  /**
   * @return the users who asked the identity to connect, matching the filter
   */
  ListAccess<Identity> getIncomingByFilter(Identity identity, ProfileFilter profileFilter);

  /**
   * @return the users connected with the identity, matching the filter
   */
  ListAccess<Identity> getConnectionsByFilter(Identity identity, ProfileFilter profileFilter);

  /**
   * @return the status of the relationship between the two, whichever asked; null if none
   */
  Relationship.Type getStatus(Identity identity, Identity otherIdentity);

  /** The sender asks the receiver to connect; nothing changes when they are already connected or asked. */
  void inviteToConnect(Identity sender, Identity receiver);

  /** The receiver accepts the connection the sender asked. */
  void confirm(Identity sender, Identity receiver);
}
