// Stand-in for Juzu's Tools: the reflective method lookup of the generated companions.
package juzu.impl.common;

import java.lang.reflect.Method;

public final class Tools {

  private Tools() {
  }

  /**
   * @return the method declared by the type itself with that name and those parameter types, or
   *         null when there is none
   */
  public static Method safeGetMethod(Class<?> type, String name, Class<?>... parameterTypes) {
    try {
      return type.getDeclaredMethod(name, parameterTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}
