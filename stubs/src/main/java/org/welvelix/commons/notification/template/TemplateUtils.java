// Stand-in for the platform's TemplateUtils: renders a notification plug-in's template (the ${name} expressions of the Groovy template language).
package org.welvelix.commons.notification.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.commons.api.notification.service.template.TemplateContext;
import org.welvelix.commons.notification.mail.MailPalette;

public class TemplateUtils {

  private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(\\w+)}");

  private TemplateUtils() {
  }

  /**
   * Renders the template {@code notification/templates/<plugin id>.gtmpl}: each {@code ${name}}
   * gives the value of that name in the context, else in its mail palette, else nothing. Values
   * are written as they are (they may be HTML).
   */
  public static String processGroovy(TemplateContext templateContext) {
    String template;
    try (InputStream in = TemplateUtils.class.getClassLoader()
                                             .getResourceAsStream("notification/templates/" + templateContext.getPluginId()
                                                 + ".gtmpl")) {
      if (in == null) {
        throw new IllegalArgumentException("No template for the plug-in " + templateContext.getPluginId());
      }
      template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> palette = MailPalette.of(templateContext);
    return EXPRESSION.matcher(template).replaceAll(expression -> {
      Object value = templateContext.get(expression.group(1));
      if (value == null && palette != null) {
        value = palette.get(expression.group(1));
      }
      return Matcher.quoteReplacement(value == null ? "" : value.toString());
    });
  }
}
