// Stand-in for the portal's NavigationService: the navigations of sites; type only, nothing here calls it.
package org.welvelix.portal.mop.service;

public class NavigationService {
}
