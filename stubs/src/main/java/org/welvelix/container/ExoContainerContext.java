// Stand-in for the kernel's container context: the top container and the current one of each thread.
package org.welvelix.container;

public final class ExoContainerContext {

  /** Set only when the program's container starts. */
  private static ExoContainer                    topContainer;

  private static final ThreadLocal<ExoContainer> CURRENT_CONTAINER = new ThreadLocal<>();

  private ExoContainerContext() {
  }

  static void setTopContainer(ExoContainer container) {
    topContainer = container;
  }

  public static ExoContainer getCurrentContainer() {
    ExoContainer current = CURRENT_CONTAINER.get();
    return current == null ? topContainer : current;
  }

  /** Sets the container of this thread only; null goes back to the top container. */
  public static void setCurrentContainer(ExoContainer container) {
    if (container == null) {
      CURRENT_CONTAINER.remove();
    } else {
      CURRENT_CONTAINER.set(container);
    }
  }

  /**
   * @return the component of that type in the current container, or null when
   *         there is no container or no such component
   */
  public static <T> T getService(Class<T> type) {
    ExoContainer container = getCurrentContainer();
    return container == null ? null : container.getComponentInstanceOfType(type);
  }
}
