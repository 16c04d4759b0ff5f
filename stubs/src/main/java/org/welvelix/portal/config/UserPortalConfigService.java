// Stand-in for the portal's UserPortalConfigService: the portal configuration of users; type only, nothing here calls it.
package org.welvelix.portal.config;

public class UserPortalConfigService {
}
