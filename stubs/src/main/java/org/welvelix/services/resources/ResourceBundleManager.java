// Stand-in for the platform's ResourceBundleManager: navigation bundles read from locale/navigation/<type>/<site>_<lang>.properties.
package org.welvelix.services.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class ResourceBundleManager {

  private static final ResourceBundle.Control NO_FALLBACK =
                                                          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

  public ResourceBundle getNavigationResourceBundle(String language, String siteType, String siteName) {
    try {
      return ResourceBundle.getBundle("locale.navigation." + siteType + "." + siteName,
                                      Locale.forLanguageTag(language),
                                      NO_FALLBACK);
    } catch (MissingResourceException e) {
      return null;
    }
  }
}
