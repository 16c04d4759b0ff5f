// Stand-in for the platform's ExoLogger: hands out a Log per class.
package org.welvelix.services.log;

import org.slf4j.LoggerFactory;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
