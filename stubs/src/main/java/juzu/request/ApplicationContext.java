// Stand-in for Juzu's ApplicationContext: the portlet application's side of a request, given by the portlet container.
package juzu.request;

import java.util.Locale;
import java.util.ResourceBundle;

public interface ApplicationContext {

  /**
   * @return the application's messages in that language
   */
  ResourceBundle resolveBundle(Locale locale);
}
