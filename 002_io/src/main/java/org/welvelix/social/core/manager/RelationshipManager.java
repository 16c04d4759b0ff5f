package org.welvelix.social.core.manager;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * The connections between users.
 */
public interface RelationshipManager {

  /**
   * @return the status of the connection between the two identities, whichever asked it; null if
   *         none
   */
  Relationship.Type getStatus(Identity identity, Identity otherIdentity);

  /** The sender asks the receiver to connect; nothing changes when they are already connected or asked. */
  void inviteToConnect(Identity sender, Identity receiver);

  /** The receiver accepts the connection the sender asked. */
  void confirm(Identity sender, Identity receiver);
}
