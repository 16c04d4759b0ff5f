package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.welvelix.social.core.relationship.model.Relationship;

/**
 * A relationship between two user identities: the sender asked the receiver to connect.
 */
@Entity(name = "SocConnection")
@Table(name = "SOC_CONNECTIONS")
public class ConnectionEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "CONNECTION_ID")
  private Long              id;

  @Column(name = "SENDER_ID", nullable = false)
  private long              senderId;

  @Column(name = "RECEIVER_ID", nullable = false)
  private long              receiverId;

  @Enumerated(EnumType.STRING)
  @Column(name = "STATUS", nullable = false)
  private Relationship.Type status;

  protected ConnectionEntity() {
  }

  public ConnectionEntity(long senderId, long receiverId, Relationship.Type status) {
    this.senderId = senderId;
    this.receiverId = receiverId;
    this.status = status;
  }

  public Relationship.Type getStatus() {
    return status;
  }
}
