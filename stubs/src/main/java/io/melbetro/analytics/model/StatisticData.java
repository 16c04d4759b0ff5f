// Stand-in for the analytics add-on's StatisticData: one statistic, its operation, user and parameters.
package io.melbetro.analytics.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatisticData {

  private String                    operation;

  private long                      userId;

  private final Map<String, String> parameters = new LinkedHashMap<>();

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  /** @return the social identity id of the user, 0 when unknown */
  public long getUserId() {
    return userId;
  }

  public void setUserId(long userId) {
    this.userId = userId;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }
}
