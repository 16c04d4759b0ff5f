/*
 * Registers, with the Juzu request API, the handlers for the UserNotificationSetting controller
 * and gives typed helpers that build dispatches for them. Three handlers run in the resource phase
 * and save or reset notification settings from string parameters. The view handler, index,
 * receives application and user context objects. Each handler pairs a reflected method with a list
 * of parameters in the method's argument order. DESCRIPTOR, built last from the handler fields, is
 * what the framework reads to register the controller.
 */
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

public class UserNotificationSetting_
{

   private static final Class<UserNotificationSetting> TYPE = UserNotificationSetting.class;

   /**
    * The three phase parameters are in the same order as the three String arguments of
    * saveSetting, so each value binds by position: pluginId first, then channels, then digest.
    */
   private static final ControllerHandler<Phase.Resource> saveSettingHandler =
      new ControllerHandler(
         "UserNotificationSetting.saveSetting",
         Phase.RESOURCE,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "saveSetting",
            String.class,
            String.class,
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "pluginId",
               String.class,
               String.class,
               Cardinality.SINGLE, null),
            new PhaseParameter(
               "channels",
               String.class,
               String.class,
               Cardinality.SINGLE, null),
            new PhaseParameter(
               "digest",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   /**
    * The arguments must be passed in this order, because createResourceDispatch matches them by
    * position to saveSettingHandler's parameter list.
    */
   public static Phase.Resource.Dispatch saveSetting(String pluginId, String channels, String digest)
   {
      return Request.createResourceDispatch(saveSettingHandler, pluginId, channels, digest);
   }

   /**
    * Both parameters are ContextualParameter instead of PhaseParameter, so their values are not
    * encoded in the dispatch. That is why index() below takes no arguments even though the target
    * method takes two.
    */
   private static final ControllerHandler<Phase.View> indexHandler =
      new ControllerHandler(
         "UserNotificationSetting.index",
         Phase.VIEW,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "index",
            ApplicationContext.class,
            UserContext.class),
         Arrays.<ControlParameter>asList(
            new ContextualParameter(
               "applicationContext",
               ApplicationContext.class),
            new ContextualParameter(
               "userContext",
               UserContext.class)));

   public static Phase.View.Dispatch index()
   {
      return Request.createViewDispatch(indexHandler);
   }

   /**
    * Both values, channelId and enable, arrive as strings; enable is declared as String, not
    * boolean, so any conversion is left to the target method.
    */
   private static final ControllerHandler<Phase.Resource> saveActiveStatusHandler =
      new ControllerHandler(
         "UserNotificationSetting.saveActiveStatus",
         Phase.RESOURCE,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "saveActiveStatus",
            String.class,
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "channelId",
               String.class,
               String.class,
               Cardinality.SINGLE, null),
            new PhaseParameter(
               "enable",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   /**
    * The argument order, channelId then enable, must match the two-entry parameter list of
    * saveActiveStatusHandler.
    */
   public static Phase.Resource.Dispatch saveActiveStatus(String channelId, String enable)
   {
      return Request.createResourceDispatch(saveActiveStatusHandler, channelId, enable);
   }

   /**
    * A single string parameter named params is all that resetSetting receives; how it is
    * structured is decided by the target method.
    */
   private static final ControllerHandler<Phase.Resource> resetSettingHandler =
      new ControllerHandler(
         "UserNotificationSetting.resetSetting",
         Phase.RESOURCE,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "resetSetting",
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "params",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   public static Phase.Resource.Dispatch resetSetting(String params)
   {
      return Request.createResourceDispatch(resetSettingHandler, params);
   }

   /**
    * Kept after all handler fields because static initializers run top to bottom; moved earlier,
    * it would hold null handlers. A new handler must also be added to this list.
    */
   public static final ControllerDescriptor DESCRIPTOR = new ControllerDescriptor(
         TYPE,
         Arrays.<ControllerHandler<?>>asList(
            saveSettingHandler,
            indexHandler,
            saveActiveStatusHandler,
            resetSettingHandler));
}
