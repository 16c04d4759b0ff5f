// Stand-in for the portal's navigation configuration service; nothing here calls a member of it.
package io.melbetro.portal.navigation.service;

public interface NavigationConfigurationService {
}
