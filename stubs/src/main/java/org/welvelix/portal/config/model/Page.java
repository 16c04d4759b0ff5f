// Stand-in for the portal's Page: a titled layout, identified by its PageKey.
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
}
