// Stand-in for the links application's hidden-application plug-in: its link widgets, on the page portal::dw::overview.
package io.melbetro.links.plugin;

import io.melbetro.social.cms.utils.PageContentBlockUtils;
import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.plugin.HiddenApplicationPlugin;
import io.melbetro.social.hidden.service.HiddenApplicationService;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.portal.pom.spi.portlet.Portlet;
import org.welvelix.services.security.Identity;

@Component
public class LinksHiddenApplicationPlugin implements HiddenApplicationPlugin {

  private static final String PAGE_REFERENCE = "portal::dw::overview";

  /** A links widget: its titles by language ("en" is the default) and the group that can view it. */
  private record Widget(Map<String, String> titles, String group) {
  }

  private final Map<String, Widget> widgets = Map.of("Untitled-1-abc",
                                                     new Widget(Map.of("en", "Getting started", "fr", "Premiers pas"), "/platform/users"),
                                                     "Untitled-2-def",
                                                     new Widget(Map.of("en", "Company rules", "fr", "Règlement"), "/platform/users"));

  private final HiddenApplicationService hiddenApplicationService;

  /** Deploys the application: the site, its page holding the widgets, and the one widget users may hide. */
  public LinksHiddenApplicationPlugin(LayoutService layoutService, HiddenApplicationService hiddenApplicationService) {
    this.hiddenApplicationService = hiddenApplicationService;
    layoutService.create(new PortalConfig("portal", "dw", "#{portal.dw.label}"));
    Page page = new Page(PageKey.parse(PAGE_REFERENCE), "Overview");
    Container column = new Container();
    page.getChildren().add(column);
    widgets.keySet().stream().sorted().forEach(name -> {
      Application application = new Application("links-" + name);
      Portlet preferences = new Portlet();
      preferences.setValue(PageContentBlockUtils.SETTING_NAME_PREFERENCE, name);
      layoutService.save(application, preferences);
      column.getChildren().add(application);
    });
    layoutService.save(page);
    hiddenApplicationService.setHideAllowed(getApplicationType(), "Untitled-1-abc", true);
  }

  @Override
  public String getApplicationType() {
    return "links";
  }

  @Override
  public HiddenApplication getApplication(String name, String language) {
    Widget widget = name == null ? null : widgets.get(name);
    if (widget == null) {
      return null;
    }
    String title = widget.titles().getOrDefault(language == null ? "en" : language, widget.titles().get("en"));
    return new HiddenApplication(getApplicationType(),
                                 name,
                                 title,
                                 PAGE_REFERENCE,
                                 hiddenApplicationService.isHideAllowed(getApplicationType(), name));
  }

  @Override
  public boolean canView(String name, Identity identity) {
    Widget widget = name == null ? null : widgets.get(name);
    return widget != null && identity.getGroups().contains(widget.group());
  }
}
