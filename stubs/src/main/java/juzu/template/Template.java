// Stand-in for Juzu's Template: a template resource, rendered with values through its builder.
package juzu.template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import juzu.impl.plugin.template.TemplateService;

public class Template {

  private final TemplateService templateService;

  private final String          path;

  public Template(TemplateService templateService, String path) {
    this.templateService = templateService;
    this.path = path;
  }

  public Builder builder() {
    return new Builder(this);
  }

  /** Builds through {@link #builder()}, so that a generated template's own builder is used. */
  public Builder with() {
    return builder();
  }

  public static class Builder {

    private final Template            template;

    private final Map<String, Object> values = new HashMap<>();

    public Builder(Template template) {
      this.template = template;
    }

    public Builder set(String name, Object value) {
      values.put(name, value);
      return this;
    }

    /**
     * @return the template's markup with the values set
     */
    public String render() throws IOException {
      return template.templateService.render(template.path, values);
    }
  }
}
