/*
 * Carries one hideable application instance to clients. The plugin fills in type, name, title,
 * page reference and whether hiding is allowed. Page title and site label are left null by the
 * constructor and set later through their setters. Title, page reference and the hide flag are
 * final, while type and name can still be changed.
 */
package io.melbetro.social.hidden.model;

/**
 * An application instance that a user can hide, as described by the
 * {@link io.melbetro.social.hidden.plugin.HiddenApplicationPlugin} of its
 * type, with the page and site holding it once listed.
 */
public class HiddenApplication {

  private String         type;

  private String         name;

  private final String   title;

  private final String   pageReference;

  private String         pageTitle;

  private String         siteLabel;

  /**
   * Whether users may hide this instance, fixed when the plugin builds it.
   */
  private final boolean  allowHide;

  public HiddenApplication(String type, String name, String title, String pageReference, boolean allowHide) {
    this.type = type;
    this.name = name;
    this.title = title;
    this.pageReference = pageReference;
    this.allowHide = allowHide;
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

  public String getTitle() {
    return title;
  }

  public String getPageReference() {
    return pageReference;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }

  public String getSiteLabel() {
    return siteLabel;
  }

  public void setSiteLabel(String siteLabel) {
    this.siteLabel = siteLabel;
  }

  public boolean isAllowHide() {
    return allowHide;
  }

}
