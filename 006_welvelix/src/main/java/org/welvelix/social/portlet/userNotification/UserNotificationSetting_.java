package org.welvelix.social.portlet.userNotification;

import java.util.Arrays;

import juzu.impl.common.Cardinality;
import juzu.impl.common.Tools;
import juzu.impl.plugin.controller.descriptor.ControllerDescriptor;
import juzu.impl.request.ContextualParameter;
import juzu.impl.request.ControlParameter;
import juzu.impl.request.ControllerHandler;
import juzu.impl.request.PhaseParameter;
import juzu.impl.request.Request;
import juzu.request.ApplicationContext;
import juzu.request.Phase;
import juzu.request.UserContext;

public class UserNotificationSetting_ {
  private static final Class<UserNotificationSetting> TYPE = UserNotificationSetting.class;

  /**
   * The two PhaseParameters are in the same order as saveActiveStatus's two String parameters, and
   * the dispatch below relies on that order.
   */
  private static final ControllerHandler<Phase.Resource> saveActiveStatusHandler = new ControllerHandler("UserNotificationSetting.saveActiveStatus", Phase.RESOURCE, TYPE, Tools.safeGetMethod(TYPE, "saveActiveStatus", String.class, String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("channelId", String.class, String.class, Cardinality.SINGLE, null), new PhaseParameter("enable", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Resource.Dispatch saveActiveStatus(String channelId, String enable)
  {
    // channelId then enable: reversing them would bind each value to the other parameter.
    return Request.createResourceDispatch(saveActiveStatusHandler, new Object[] { channelId, enable });
  }

  /**
   * Both parameters are ContextualParameters, not PhaseParameters, so index() takes no arguments
   * and its dispatch carries no values.
   */
  private static final ControllerHandler<Phase.View> indexHandler = new ControllerHandler("UserNotificationSetting.index", Phase.VIEW, TYPE, Tools.safeGetMethod(TYPE, "index", ApplicationContext.class, UserContext.class), Arrays.asList(new ControlParameter[]{new ContextualParameter("applicationContext", ApplicationContext.class), new ContextualParameter("userContext", UserContext.class)}));

  public static Phase.View.Dispatch index()
  {
    return Request.createViewDispatch(indexHandler);
  }

  private static final ControllerHandler<Phase.Resource> resetSettingHandler = new ControllerHandler("UserNotificationSetting.resetSetting", Phase.RESOURCE, TYPE, Tools.safeGetMethod(TYPE, "resetSetting", String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("params", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Resource.Dispatch resetSetting(String params)
  {
    return Request.createResourceDispatch(resetSettingHandler, params);
  }

  /**
   * The Class array is the same lookup as listing the three String types directly; it must keep
   * saveSetting's parameter order.
   */
  private static final ControllerHandler<Phase.Resource> saveSettingHandler = new ControllerHandler("UserNotificationSetting.saveSetting", Phase.RESOURCE, TYPE, Tools.safeGetMethod(TYPE, "saveSetting", new Class[]{String.class, String.class, String.class}), Arrays.asList(new ControlParameter[]{new PhaseParameter("pluginId", String.class, String.class, Cardinality.SINGLE, null), new PhaseParameter("channels", String.class, String.class, Cardinality.SINGLE, null), new PhaseParameter("digest", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Resource.Dispatch saveSetting(String pluginId, String channels, String digest)
  {
    return Request.createResourceDispatch(saveSettingHandler, new Object[] { pluginId, channels, digest });
  }

  /**
   * This stays last so every handler field is already set when the list is built.
   */
  public static final ControllerDescriptor DESCRIPTOR = new ControllerDescriptor(TYPE, Arrays.asList(new ControllerHandler[]{saveActiveStatusHandler, indexHandler, resetSettingHandler, saveSettingHandler}));
}
