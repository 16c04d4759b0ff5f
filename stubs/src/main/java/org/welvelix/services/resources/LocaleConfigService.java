// Stand-in for the platform's LocaleConfigService: the languages of the portal; type only, nothing here calls it.
package org.welvelix.services.resources;

public class LocaleConfigService {
}
