package io.melbetro.social.organizationalchart.service;

/**
 * The settings of each organizational chart application.
 */
public interface OrganizationalChartSettingService {

  /**
   * @param id the chart application id
   * @param centerUser the identity id of the user the chart is centered on, null for the viewer
   * @param hasHeaderTitle whether the chart shows its header title
   * @param user the name of the user saving the settings
   * @throws IllegalAccessException when the user may not edit the chart
   * @throws IllegalArgumentException {@code organizationalChart.invalidCenterUser} when the center
   *           user is not an identity id
   */
  void saveSettings(String id, String centerUser, boolean hasHeaderTitle, String user) throws IllegalAccessException;
}
