// Stand-in for the kernel's Listener: a plug-in of ListenerService, named after the event it listens to.
package org.welvelix.services.listener;

public abstract class Listener<S, D> {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public abstract void onEvent(Event<S, D> event) throws Exception;
}
