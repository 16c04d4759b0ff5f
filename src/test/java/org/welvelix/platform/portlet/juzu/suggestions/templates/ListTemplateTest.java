/*
 * Renders the suggestions list template with a new TemplateService and no parameters, and checks
 * that the output holds the uiSuggestions class.
 */
package org.welvelix.platform.portlet.juzu.suggestions.templates;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import juzu.impl.plugin.template.TemplateService;

public class ListTemplateTest {

  @Test
  public void theSuggestionsListRendersFromItsTemplate() throws Exception {
    assertTrue(new list(new TemplateService()).with().render().contains("class=\"uiSuggestions\""));
  }
}
