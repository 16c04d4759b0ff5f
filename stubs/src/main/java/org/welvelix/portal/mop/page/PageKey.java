// Stand-in for the portal's PageKey: a page's site and name, written "type::site::name".
package org.welvelix.portal.mop.page;

import java.util.Objects;

import org.welvelix.portal.mop.SiteKey;

public class PageKey {

  private static final String SEPARATOR = "::";

  private final SiteKey site;

  private final String name;

  public PageKey(SiteKey site, String name) {
    this.site = site;
    this.name = name;
  }

  public static PageKey parse(String reference) {
    String[] parts = reference.split(SEPARATOR, -1);
    if (parts.length != 3) {
      throw new IllegalArgumentException("Invalid page reference " + reference);
    }
    return new PageKey(new SiteKey(parts[0], parts[1]), parts[2]);
  }

  public SiteKey getSite() {
    return site;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PageKey other && Objects.equals(site, other.site) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(site, name);
  }
}
