/*
 * Maps an activity row of SOC_ACTIVITIES: its title, poster, stream owner, posting time, and a map
 * of template parameters kept in SOC_ACTIVITY_TEMPLATE_PARAMS. The id has a getter but no setter,
 * because the database assigns it. The template parameter map is exposed for in-place edits rather
 * than replaced through a setter.
 */
package org.welvelix.social.core.jpa.storage.entity;

import java.util.Date;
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
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * An activity posted by an identity in the stream of an identity (a user or a space). Ids grow in
 * posting order.
 */
@Entity(name = "SocActivity")
@Table(name = "SOC_ACTIVITIES")
public class ActivityEntity {

  /**
   * Null until the row is inserted. ActivityDAO orders and bounds stream pages by this id.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ACTIVITY_ID")
  private Long   id;

  /**
   * Required, and capped at 2000 characters by the column length.
   */
  @Column(name = "TITLE", length = 2000, nullable = false)
  private String title;

  @Column(name = "POSTER_ID", nullable = false)
  private long   posterId;

  /**
   * Every ActivityDAO query filters on this column.
   */
  @Column(name = "OWNER_ID", nullable = false)
  private long   ownerId;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "POSTED", nullable = false)
  private Date   posted;

  /**
   * Loaded eagerly with each activity, as one row per key in the collection table. Values are
   * capped at 2000 characters.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_ACTIVITY_TEMPLATE_PARAMS", joinColumns = @JoinColumn(name = "ACTIVITY_ID"))
  @MapKeyColumn(name = "TEMPLATE_PARAM_KEY")
  @Column(name = "TEMPLATE_PARAM_VALUE", length = 2000)
  private Map<String, String> templateParams = new HashMap<>();

  public Long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getPosterId() {
    return posterId;
  }

  public void setPosterId(long posterId) {
    this.posterId = posterId;
  }

  /** @return the identity id of the stream's owner */
  public long getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(long ownerId) {
    this.ownerId = ownerId;
  }

  public Date getPosted() {
    return posted;
  }

  public void setPosted(Date posted) {
    this.posted = posted;
  }

  /**
   * Returns the field itself, so callers add or remove parameters on it directly.
   */
  public Map<String, String> getTemplateParams() {
    return templateParams;
  }
}
