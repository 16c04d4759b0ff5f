// Stand-in for the platform's MailPalette: the colours a notification mail is rendered with, attached to its template context.
package org.welvelix.commons.notification.mail;

import java.util.Map;

import org.welvelix.commons.api.notification.service.template.TemplateContext;

public class MailPalette {

  /** The key of the palette in a template context. */
  public static final String CONTEXT_KEY = "mailPalette";

  private MailPalette() {
  }

  /** @return the palette attached to the context, null if none */
  @SuppressWarnings("unchecked")
  public static Map<String, String> of(TemplateContext templateContext) {
    return (Map<String, String>) templateContext.get(CONTEXT_KEY);
  }
}
