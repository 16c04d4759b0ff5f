/*
 * Binds the list.gtmpl Groovy template to Juzu's template service and hands out a typed Builder
 * for rendering it.
 */
package org.welvelix.platform.portlet.juzu.suggestions.templates;

import javax.inject.Inject;

import juzu.impl.plugin.template.TemplateService;
import juzu.impl.plugin.template.metadata.TemplateDescriptor;
import juzu.impl.template.spi.juzu.dialect.gtmpl.GroovyTemplateStub;
import juzu.template.Template;

public class list extends Template
{

   @Inject
   public list(TemplateService templatePlugin)
   {
      super(templatePlugin, "/org/welvelix/platform/portlet/juzu/suggestions/templates/list.gtmpl");
   }

   /**
    * Pairs the template path, which matches the constructor's, with this class and the Groovy stub
    * type.
    */
   public static final TemplateDescriptor DESCRIPTOR = new TemplateDescriptor("/org/welvelix/platform/portlet/juzu/suggestions/templates/list.gtmpl", 206336577696239246L,list.class, GroovyTemplateStub.class);

   @Override
   public Builder builder()
   {
      return new list.Builder();
   }

   @Override
   public Builder with()
   {
      return (Builder)super.with();
   }

   public class Builder extends Template.Builder
   {
      public Builder()
      {
         // Passes the enclosing template instance, tying each builder to this template.
         super(list.this);
      }
   }
}
