// Stand-in for Juzu's UserContext: the user's side of a request, given by the portlet container.
package juzu.request;

import java.util.Locale;

public interface UserContext {

  /**
   * @return the user's language
   */
  Locale getLocale();
}
