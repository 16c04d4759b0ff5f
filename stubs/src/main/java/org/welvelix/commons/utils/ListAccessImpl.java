// Stand-in for the platform's ListAccessImpl: a ListAccess over a list held in memory.
package org.welvelix.commons.utils;

import java.lang.reflect.Array;
import java.util.List;

public class ListAccessImpl<E> implements ListAccess<E> {

  private final Class<E> type;

  private final List<E>  list;

  public ListAccessImpl(Class<E> type, List<E> list) {
    this.type = type;
    this.list = list;
  }

  @Override
  @SuppressWarnings("unchecked")
  public E[] load(int index, int length) {
    // Arguments out of range are clamped, not rejected: index 8 and length 5 over 10 elements load
    // elements 8 and 9.
    int from = Math.clamp(index, 0, list.size());
    int to = Math.clamp((long) from + Math.max(length, 0), from, list.size());
    return list.subList(from, to).toArray((E[]) Array.newInstance(type, 0));
  }

  @Override
  public int getSize() {
    return list.size();
  }
}
