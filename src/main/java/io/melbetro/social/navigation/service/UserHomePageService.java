package io.melbetro.social.navigation.service;

/**
 * Keeps the page each user chose as home page.
 */
public interface UserHomePageService {

  /**
   * Saves the home page of a user.
   *
   * @param user the user name
   * @param uri the page path on this server, e.g. {@code /portal/s/12}
   * @throws IllegalAccessException when the user may not choose a home page
   * @throws IllegalArgumentException {@code navigation.home.invalidUri} when the URI is not a path on
   *           this server
   */
  void saveUserHomePage(String user, String uri) throws IllegalAccessException;
}
