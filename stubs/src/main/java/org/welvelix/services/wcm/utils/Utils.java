// Stand-in for the platform's WCM Utils (content helpers); type only, nothing here calls it.
package org.welvelix.services.wcm.utils;

public class Utils {

  private Utils() {
  }
}
