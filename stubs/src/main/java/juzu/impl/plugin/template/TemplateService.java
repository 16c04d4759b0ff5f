// Stand-in for Juzu's template plugin: renders a template resource of the class path, with values for its ${name} expressions.
package juzu.impl.plugin.template;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Of the Groovy template language, only {@code ${name}} expressions are read: the templates here
 * use no other. A value is written HTML-escaped; a name without a value writes nothing.
 */
@Component
public class TemplateService {

  private static final Pattern EXPRESSION = Pattern.compile("\\$\\{(\\w+)}");

  /**
   * @param path the template's absolute path in the class path
   */
  public String render(String path, Map<String, ?> values) throws IOException {
    String template;
    try (InputStream in = TemplateService.class.getResourceAsStream(path)) {
      template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    return EXPRESSION.matcher(template)
                     .replaceAll(expression -> Matcher.quoteReplacement(HtmlUtils.htmlEscape(Objects.toString(values.get(expression.group(1)),
                                                                                                              ""))));
  }
}
