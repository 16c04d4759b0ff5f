package org.welvelix.social.core.relationship.model;

/**
 * A relationship between two users: a connection request sent by one to the other.
 */
public class Relationship {

  /** The status of a relationship: requested, or accepted (a connection). */
  public enum Type {
    CONFIRMED, PENDING
  }
}
