// Stand-in for the kernel's portal container: the program's container, made when its Spring context starts.
package org.welvelix.container;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class PortalContainer extends ExoContainer {

  private static PortalContainer instance;

  public PortalContainer(ListableBeanFactory beanFactory) {
    super(beanFactory);
    instance = this;
    ExoContainerContext.setTopContainer(this);
  }

  public static PortalContainer getInstance() {
    return instance;
  }
}
