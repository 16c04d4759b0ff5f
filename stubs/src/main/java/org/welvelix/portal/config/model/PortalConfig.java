// Stand-in for the portal's PortalConfig: a site's type, name, label (text or "#{key}" expression), layout, permissions and display flag.
package org.welvelix.portal.config.model;

public class PortalConfig extends ModelObject {

  private final String type;

  private final String name;

  private final String label;

  public PortalConfig(String type, String name, String label) {
    this.type = type;
    this.name = name;
    this.label = label;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public static final String PORTAL_TYPE = "portal";

  public static final String GROUP_TYPE  = "group";

  public static final String USER_TYPE   = "user";

  private final Container portalLayout = new Container();

  private boolean         displayed;

  private String          editPermission;

  private String[]        accessPermissions;

  public PortalConfig() {
    this(null, null, null);
  }

  /** The site's own layout, where the windows shown on all its pages are declared. */
  public Container getPortalLayout() {
    return portalLayout;
  }

  /** Whether the site is displayed with the layout of the meta site. */
  public boolean isDisplayed() {
    return displayed;
  }

  public void setDisplayed(boolean displayed) {
    this.displayed = displayed;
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
