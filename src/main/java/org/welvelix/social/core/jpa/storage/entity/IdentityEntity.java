/*
 * Maps an identity row: its provider, remote id, enabled and deleted flags, and a map of profile
 * properties held in SOC_IDENTITY_PROPERTIES. Every field except the id has a setter or, for the
 * property map, a live getter.
 */
package org.welvelix.social.core.jpa.storage.entity;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

/**
 * A social identity: a user (provider {@code organization}) or a space (provider {@code space}),
 * with the properties of its profile. Ids grow in creation order.
 */
@Entity(name = "SocIdentityEntity")
@Table(name = "SOC_IDENTITIES")
public class IdentityEntity {

  /**
   * Assigned by the database on insert. IdentityDAO's keyset pages move forward along this id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "IDENTITY_ID")
  private Long                id;

  @Column(name = "PROVIDER_ID", nullable = false)
  private String              providerId;

  /**
   * No unique constraint is declared on provider and remote id. IdentityDAO's lookup by them
   * returns the row with the lowest id.
   */
  @Column(name = "REMOTE_ID", nullable = false)
  private String              remoteId;

  /**
   * A newly built identity starts enabled.
   */
  @Column(name = "ENABLED", nullable = false)
  private boolean             enabled    = true;

  /**
   * Deletion is only a flag, so the row stays. IdentityDAO queries, except the provider and remote
   * id lookup, filter it out.
   */
  @Column(name = "DELETED", nullable = false)
  private boolean             deleted;

  /** Profile properties, read with the identity; a multi-valued one holds a JSON array. */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_IDENTITY_PROPERTIES", joinColumns = @JoinColumn(name = "IDENTITY_ID"))
  @MapKeyColumn(name = "NAME")
  @Column(name = "PROPERTY_VALUE", length = 4000)
  private Map<String, String> properties = new HashMap<>();

  public Long getId() {
    return id;
  }

  public String getProviderId() {
    return providerId;
  }

  public void setProviderId(String providerId) {
    this.providerId = providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  /**
   * Returns the live map, so edits go straight to the managed collection.
   */
  public Map<String, String> getProperties() {
    return properties;
  }
}
