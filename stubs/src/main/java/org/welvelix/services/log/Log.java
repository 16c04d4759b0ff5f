// Stand-in for the platform's Log: SLF4J-style messages handed to an SLF4J logger.
package org.welvelix.services.log;

import org.slf4j.Logger;

public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String message, Object... arguments) {
    logger.debug(message, arguments);
  }

  public void warn(String message, Object... arguments) {
    logger.warn(message, arguments);
  }

  public void info(String message, Object... arguments) {
    logger.info(message, arguments);
  }
}
