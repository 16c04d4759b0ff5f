package org.welvelix.social.core.profile;

import org.welvelix.social.core.identity.model.Identity;

/**
 * The criteria of a search of profiles; with none set, every profile matches.
 */
public class ProfileFilter {

  private String   name;

  private Identity viewerIdentity;

  /**
   * @return the text searched, case-insensitively, in the user names, first and last names
   */
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the identity searching, which the search leaves out of its results; null for none
   */
  public Identity getViewerIdentity() {
    return viewerIdentity;
  }

  public void setViewerIdentity(Identity viewerIdentity) {
    this.viewerIdentity = viewerIdentity;
  }
}
