// Stand-in for Juzu's Groovy template stub: here only the type that names a template's dialect.
package juzu.impl.template.spi.juzu.dialect.gtmpl;

public abstract class GroovyTemplateStub {
}
