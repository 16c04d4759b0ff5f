// Stand-in for Juzu's TemplateDescriptor: what a generated template declares of itself; no template registry reads it here.
package juzu.impl.plugin.template.metadata;

public class TemplateDescriptor {

  public TemplateDescriptor(String path, long version, Class<?> type, Class<?> stubType) {
  }
}
