/*
 * Builds, with the Juzu request API, the handler descriptions and URL dispatch helpers for the
 * Controller class's space-access actions and its view. Each static ControllerHandler binds a
 * handler name and a phase to a reflected Controller method and its parameters. Each matching
 * static method turns the caller's arguments into an action or view dispatch through that handler.
 * DESCRIPTOR gathers every handler so the framework can register the controller.
 */
package org.welvelix.social.portlet.spaceaccess;

import java.util.Arrays;

import juzu.impl.common.Cardinality;
import juzu.impl.common.Tools;
import juzu.impl.plugin.controller.descriptor.ControllerDescriptor;
import juzu.impl.request.ControlParameter;
import juzu.impl.request.ControllerHandler;
import juzu.impl.request.PhaseParameter;
import juzu.impl.request.Request;
import juzu.request.Phase;

public class Controller_
{

   /**
    * The same Class object is used both for the reflective method lookups and for the descriptor,
    * so every handler is tied to Controller.
    */
   private static final Class<Controller> TYPE = Controller.class;

   /**
    * Action-phase handler for Controller.accept(String); its one single-valued spacePrettyName
    * parameter lines up with the method's only String argument.
    */
   private static final ControllerHandler<Phase.Action> acceptHandler =
      new ControllerHandler(
         "Controller.accept",
         Phase.ACTION,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "accept",
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "spacePrettyName",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   /**
    * The argument is matched by position to acceptHandler's parameter list, so it becomes the
    * spacePrettyName value of the dispatch.
    */
   public static Phase.Action.Dispatch accept(String spacePrettyName)
   {
      return Request.createActionDispatch(acceptHandler, spacePrettyName);
   }

   /**
    * The empty parameter list matches the no-argument index method, so its view dispatch carries
    * no values.
    */
   private static final ControllerHandler<Phase.View> indexHandler =
      new ControllerHandler(
         "Controller.index",
         Phase.VIEW,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "index"),
         Arrays.<ControlParameter>asList(
            ));

   public static Phase.View.Dispatch index()
   {
      return Request.createViewDispatch(indexHandler);
   }

   /**
    * Same shape as acceptHandler, bound to Controller.join(String).
    */
   private static final ControllerHandler<Phase.Action> joinHandler =
      new ControllerHandler(
         "Controller.join",
         Phase.ACTION,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "join",
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "spacePrettyName",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   public static Phase.Action.Dispatch join(String spacePrettyName)
   {
      return Request.createActionDispatch(joinHandler, spacePrettyName);
   }

   /**
    * Same shape as acceptHandler, bound to Controller.requestToJoin(String).
    */
   private static final ControllerHandler<Phase.Action> requestToJoinHandler =
      new ControllerHandler(
         "Controller.requestToJoin",
         Phase.ACTION,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "requestToJoin",
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "spacePrettyName",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   public static Phase.Action.Dispatch requestToJoin(String spacePrettyName)
   {
      return Request.createActionDispatch(requestToJoinHandler, spacePrettyName);
   }

   /**
    * Same shape as acceptHandler, bound to Controller.refuse(String).
    */
   private static final ControllerHandler<Phase.Action> refuseHandler =
      new ControllerHandler(
         "Controller.refuse",
         Phase.ACTION,
         TYPE,
         Tools.safeGetMethod(
            TYPE,
            "refuse",
            String.class),
         Arrays.<ControlParameter>asList(
            new PhaseParameter(
               "spacePrettyName",
               String.class,
               String.class,
               Cardinality.SINGLE, null)));

   public static Phase.Action.Dispatch refuse(String spacePrettyName)
   {
      return Request.createActionDispatch(refuseHandler, spacePrettyName);
   }

   /**
    * Static fields are set up in textual order, so this has to stay after every handler field;
    * declared earlier, it would collect null entries. A new handler must also be added to this list.
    */
   public static final ControllerDescriptor DESCRIPTOR = new ControllerDescriptor(
         TYPE,
         Arrays.<ControllerHandler<?>>asList(
            acceptHandler,
            indexHandler,
            joinHandler,
            requestToJoinHandler,
            refuseHandler));
}
