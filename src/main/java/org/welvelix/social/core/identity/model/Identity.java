package org.welvelix.social.core.identity.model;

import java.util.Objects;

/**
 * A social identity: a user of the organization directory or a space, known by its provider and
 * its remote id (the user name, the space pretty name). Identities are equal when their ids are.
 */
public class Identity {

  /** Provider of the identities of users. */
  public static final String USER_PROVIDER  = "organization";

  /** Provider of the identities of spaces. */
  public static final String SPACE_PROVIDER = "space";

  private String             id;

  private String             providerId;

  private String             remoteId;

  private Profile            profile;

  private boolean            enable         = true;

  private boolean            deleted;

  public Identity(String id) {
    this.id = id;
  }

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProviderId() {
    return providerId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setEnable(boolean enable) {
    this.enable = enable;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Identity other && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return providerId + ":" + remoteId + " (" + id + ")";
  }
}
