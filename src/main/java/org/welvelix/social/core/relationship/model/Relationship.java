package org.welvelix.social.core.relationship.model;

/**
 * A connection between two user identities, asked by one (the sender) to the other (the
 * receiver).
 */
public class Relationship {

  /** The status of a connection. */
  public enum Type {
    /** Asked, not answered yet. */
    PENDING,
    /** Accepted by the receiver. */
    CONFIRMED
  }

  private Relationship() {
  }
}
