// Stand-in for the platform's CommonsUtils: component lookups in the current container.
package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainerContext;

public class CommonsUtils {

  private CommonsUtils() {
  }

  public static <T> T getService(Class<T> type) {
    return ExoContainerContext.getService(type);
  }
}
