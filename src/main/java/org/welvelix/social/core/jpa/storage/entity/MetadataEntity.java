/*
 * Maps a metadata row with a database-assigned id: a required type and name, plus an optional
 * audience identity, creator and creation time.
 */
package org.welvelix.social.core.jpa.storage.entity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A metadata of a type (tags, favorites and the like) and a name, seen by an audience (an
 * identity), that objects are attached to through {@link MetadataItemEntity}s.
 */
@Entity(name = "SocMetadataEntity")
@Table(name = "SOC_METADATAS")
public class MetadataEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "METADATA_ID")
  private Long   id;

  /**
   * Type and name are required. MetadataItemEntity queries select metadata through them.
   */
  @Column(name = "TYPE", nullable = false)
  private String type;

  @Column(name = "NAME", nullable = false)
  private String name;

  /**
   * Nullable. The audience queries of MetadataItemEntity compare it by equality, so a metadata
   * with no audience never matches them.
   */
  @Column(name = "AUDIENCE_ID")
  private Long   audienceId;

  @Column(name = "CREATOR_ID")
  private Long   creatorId;

  /**
   * Stored with both date and time.
   */
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "CREATED_DATE")
  private Date   createdDate;

  /**
   * There is no setter, because the id is assigned on insert.
   */
  public Long getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getAudienceId() {
    return audienceId;
  }

  public void setAudienceId(Long audienceId) {
    this.audienceId = audienceId;
  }

  public Long getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(Long creatorId) {
    this.creatorId = creatorId;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }
}
