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

public class Controller_ {
  private static final Class<Controller> TYPE = Controller.class;

  /**
   * The method lookup must list requestToJoin's exact parameter types, and the single
   * PhaseParameter supplies its one argument under the name spacePrettyName.
   */
  private static final ControllerHandler<Phase.Action> requestToJoinHandler = new ControllerHandler("Controller.requestToJoin", Phase.ACTION, TYPE, Tools.safeGetMethod(TYPE, "requestToJoin", String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("spacePrettyName", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Action.Dispatch requestToJoin(String spacePrettyName)
  {
    // The dispatch arguments are matched by position to the handler's parameter list, so only one
    // value is passed.
    return Request.createActionDispatch(requestToJoinHandler, spacePrettyName);
  }

  private static final ControllerHandler<Phase.Action> joinHandler = new ControllerHandler("Controller.join", Phase.ACTION, TYPE, Tools.safeGetMethod(TYPE, "join", String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("spacePrettyName", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Action.Dispatch join(String spacePrettyName)
  {
    return Request.createActionDispatch(joinHandler, spacePrettyName);
  }

  private static final ControllerHandler<Phase.Action> refuseHandler = new ControllerHandler("Controller.refuse", Phase.ACTION, TYPE, Tools.safeGetMethod(TYPE, "refuse", String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("spacePrettyName", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Action.Dispatch refuse(String spacePrettyName)
  {
    return Request.createActionDispatch(refuseHandler, spacePrettyName);
  }

  /**
   * index takes no parameters, so its lookup names no types and its parameter list is empty.
   */
  private static final ControllerHandler<Phase.View> indexHandler = new ControllerHandler("Controller.index", Phase.VIEW, TYPE, Tools.safeGetMethod(TYPE, "index"), Arrays.asList(new ControlParameter[0]));

  public static Phase.View.Dispatch index()
  {
    return Request.createViewDispatch(indexHandler);
  }

  private static final ControllerHandler<Phase.Action> acceptHandler = new ControllerHandler("Controller.accept", Phase.ACTION, TYPE, Tools.safeGetMethod(TYPE, "accept", String.class), Arrays.asList(new ControlParameter[]{new PhaseParameter("spacePrettyName", String.class, String.class, Cardinality.SINGLE, null)}));

  public static Phase.Action.Dispatch accept(String spacePrettyName)
  {
    return Request.createActionDispatch(acceptHandler, spacePrettyName);
  }

  /**
   * Declared after every handler because static fields initialize in textual order; placed
   * earlier, it would hold nulls. A new handler must also be added to this list.
   */
  public static final ControllerDescriptor DESCRIPTOR = new ControllerDescriptor(TYPE, Arrays.asList(new ControllerHandler[]{requestToJoinHandler, joinHandler, refuseHandler, indexHandler, acceptHandler}));
}
