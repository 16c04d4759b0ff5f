package org.welvelix.social.core.profile;

import io.melbetro.social.people.model.PeopleDirectoryFilter;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.welvelix.social.core.identity.model.Identity;

/**
 * The criteria of a search of profiles; with none set, every profile matches. Filters with the same
 * criteria are equal, so that lists cached by filter are shared.
 */
public class ProfileFilter {

  /** Words the full name starts with. */
  private String                name;

  /** Enabled profiles only. */
  private boolean               enabled;

  /** Words a property's value contains, by property name, as a viewer types them. */
  private Map<String, String>   profileSettings;

  private PeopleDirectoryFilter directoryFilter;

  /** The identity of a guest, who sees only the members of their spaces, their connections and themself. */
  private Long                  guestIdentityId;

  /** The groups of the guest's spaces. */
  private List<String>          viewerSpaceGroupIds;

  /** {@code notEnrolled}, {@code enrolled} or {@code noEnrollmentPossible}; null for any. */
  private String                enrollmentStatus;

  /** Whether the user ever signed in; null for any. */
  private Boolean               connected;

  private Identity              viewerIdentity;

  /**
   * @return whether no criterion restricts the profiles: no name, viewer criteria, directory
   *         filter, enrollment or connection, and no guest restriction
   */
  public boolean isEmpty() {
    return (name == null || name.isEmpty()) && (profileSettings == null || profileSettings.isEmpty()) && directoryFilter == null
        && (guestIdentityId == null || viewerSpaceGroupIds == null) && enrollmentStatus == null && connected == null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Map<String, String> getProfileSettings() {
    return profileSettings;
  }

  public void setProfileSettings(Map<String, String> profileSettings) {
    this.profileSettings = profileSettings;
  }

  public PeopleDirectoryFilter getDirectoryFilter() {
    return directoryFilter;
  }

  public void setDirectoryFilter(PeopleDirectoryFilter directoryFilter) {
    this.directoryFilter = directoryFilter;
  }

  public Long getGuestIdentityId() {
    return guestIdentityId;
  }

  public void setGuestIdentityId(Long guestIdentityId) {
    this.guestIdentityId = guestIdentityId;
  }

  public List<String> getViewerSpaceGroupIds() {
    return viewerSpaceGroupIds;
  }

  public void setViewerSpaceGroupIds(List<String> viewerSpaceGroupIds) {
    this.viewerSpaceGroupIds = viewerSpaceGroupIds;
  }

  public String getEnrollmentStatus() {
    return enrollmentStatus;
  }

  public void setEnrollmentStatus(String enrollmentStatus) {
    this.enrollmentStatus = enrollmentStatus;
  }

  public Boolean getConnected() {
    return connected;
  }

  public void setConnected(Boolean connected) {
    this.connected = connected;
  }

  /** @return the user type ({@code internal} or {@code external}) searched: none, no caller sets one */
  public String getUserType() {
    return null;
  }

  public Identity getViewerIdentity() {
    return viewerIdentity;
  }

  public void setViewerIdentity(Identity viewerIdentity) {
    this.viewerIdentity = viewerIdentity;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProfileFilter other && enabled == other.enabled && Objects.equals(name, other.name)
        && Objects.equals(profileSettings, other.profileSettings) && Objects.equals(directoryFilter, other.directoryFilter)
        && Objects.equals(guestIdentityId, other.guestIdentityId) && Objects.equals(viewerSpaceGroupIds, other.viewerSpaceGroupIds)
        && Objects.equals(enrollmentStatus, other.enrollmentStatus) && Objects.equals(connected, other.connected)
        && Objects.equals(viewerIdentity, other.viewerIdentity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, enabled, profileSettings, directoryFilter, guestIdentityId, viewerSpaceGroupIds, enrollmentStatus,
                        connected, viewerIdentity);
  }
}
