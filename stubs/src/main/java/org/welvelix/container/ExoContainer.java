// Stand-in for the kernel's container: its components are the beans of the program's Spring context.
package org.welvelix.container;

import org.springframework.beans.factory.ListableBeanFactory;

public class ExoContainer {

  private final ListableBeanFactory beanFactory;

  public ExoContainer(ListableBeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  /**
   * @return the component of that type, or null when there is none
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    return beanFactory.getBeanProvider(type).getIfAvailable();
  }
}
