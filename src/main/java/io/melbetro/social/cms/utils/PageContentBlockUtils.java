package io.melbetro.social.cms.utils;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.portal.pom.spi.portlet.Portlet;

/**
 * Reads the content blocks (widgets) placed on a page.
 */
public class PageContentBlockUtils {

  /**
   * Name of the preference holding the name of the settings a widget
   * instance displays
   */
  public static final String SETTING_NAME_PREFERENCE = "name";

  private PageContentBlockUtils() {
  }

  /**
   * @param layoutService service reading the widgets' preferences
   * @param page page to look into, with its containers at any depth
   * @param settingName name of the settings displayed by the widget
   * @return true when a widget of the page displays the settings of that name
   */
  public static boolean hasWidgetWithSettingName(LayoutService layoutService, Page page, String settingName) {
    return StringUtils.isNotBlank(settingName) && hasWidget(layoutService, page, settingName);
  }

  private static boolean hasWidget(LayoutService layoutService, Container container, String settingName) {
    return container.getChildren().stream().anyMatch(child -> switch (child) {
      case Container childContainer -> hasWidget(layoutService, childContainer, settingName);
      case Application application -> {
        Portlet preferences = layoutService.load(application);
        yield preferences != null && settingName.equals(preferences.getValue(SETTING_NAME_PREFERENCE));
      }
      default -> false;
    });
  }

}
