// Stand-in for the analytics add-on's AnalyticsUtils: statistics are written to the program's log instead of the analytics store.
package io.melbetro.analytics.utils;

import io.melbetro.analytics.model.StatisticData;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

public class AnalyticsUtils {

  private static final Log LOG = ExoLogger.getLogger(AnalyticsUtils.class);

  private AnalyticsUtils() {
  }

  public static void addStatisticData(StatisticData data) {
    LOG.info("Statistic {} of user {}: {}", data.getOperation(), data.getUserId(), data.getParameters());
  }
}
