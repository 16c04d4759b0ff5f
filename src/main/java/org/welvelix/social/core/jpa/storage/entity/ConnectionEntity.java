/*
 * Maps a connection row between a sender identity and a receiver identity, with a relationship
 * status stored by enum name.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import org.welvelix.social.core.relationship.model.Relationship;

/**
 * A connection between two identities, with its status.
 */
@Entity(name = "SocConnection")
@Table(name = "SOC_CONNECTIONS", uniqueConstraints = @UniqueConstraint(columnNames = { "SENDER_ID", "RECEIVER_ID" }))
public class ConnectionEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "CONNECTION_ID")
  private Long              id;

  // The unique constraint covers the ordered pair, so rows for A to B and for B to A may both
  // exist. ConnectionDAO.getConnection looks in both directions.
  @Column(name = "SENDER_ID", nullable = false)
  private long              senderId;

  @Column(name = "RECEIVER_ID", nullable = false)
  private long              receiverId;

  // Stored as the constant's name, so renaming a Relationship.Type constant stops existing rows
  // from mapping back to it.
  @Enumerated(EnumType.STRING)
  @Column(name = "STATUS", nullable = false)
  private Relationship.Type status;

  // Needed by JPA to instantiate rows.
  public ConnectionEntity() {
  }

  // The id stays null until the row is inserted.
  public ConnectionEntity(long senderId, long receiverId, Relationship.Type status) {
    this.senderId = senderId;
    this.receiverId = receiverId;
    this.status = status;
  }

  public long getSenderId() {
    return senderId;
  }

  public Relationship.Type getStatus() {
    return status;
  }

  public void setStatus(Relationship.Type status) {
    this.status = status;
  }
}
