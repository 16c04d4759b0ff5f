// Stand-in for the platform's ListAccess: a list read page by page.
package org.welvelix.commons.utils;

public interface ListAccess<E> {

  /**
   * @return the elements from index on, at most length of them
   */
  E[] load(int index, int length) throws Exception;

  int getSize() throws Exception;
}
