// Stand-in for the portal's Page: a titled layout, identified by its PageKey, owned by its site, with its permissions.
package org.welvelix.portal.config.model;

import org.welvelix.portal.mop.page.PageKey;

public class Page extends Container {

  private final PageKey pageKey;

  private final String  title;

  public Page(PageKey pageKey, String title) {
    this.pageKey = pageKey;
    this.title = title;
  }

  public PageKey getPageKey() {
    return pageKey;
  }

  public String getTitle() {
    return title;
  }

  private String   ownerType;

  private String   ownerId;

  private String   editPermission;

  private String[] accessPermissions;

  public Page() {
    this.pageKey = null;
    this.title = null;
  }

  /** The type of the owning site: {@code portal}, {@code group} or {@code user}. */
  public String getOwnerType() {
    return ownerType;
  }

  public void setOwnerType(String ownerType) {
    this.ownerType = ownerType;
  }

  /** The name of the owning site, e.g. the group id of a group site. */
  public String getOwnerId() {
    return ownerId;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  /** A permission expression ({@code type:/group} or {@code Everyone}), null for administrators only. */
  public String getEditPermission() {
    return editPermission;
  }

  public void setEditPermission(String editPermission) {
    this.editPermission = editPermission;
  }

  public String[] getAccessPermissions() {
    return accessPermissions;
  }

  public void setAccessPermissions(String[] accessPermissions) {
    this.accessPermissions = accessPermissions;
  }
}
