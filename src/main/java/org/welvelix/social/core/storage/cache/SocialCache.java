package org.welvelix.social.core.storage.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A cache whose loads never publish a stale value: a value loaded while an entry was removed is
 * handed to its caller but not kept. Null values are not kept.
 */
public class SocialCache<K, V> {

  private final Map<K, V> entries = new ConcurrentHashMap<>();

  /** Counts the removals, so that a load can tell whether one happened meanwhile. */
  private long            generation;

  /**
   * @return the cached value, else the loaded one
   */
  public V get(K key, Supplier<V> loader) {
    V value = entries.get(key);
    if (value != null) {
      return value;
    }
    long loadGeneration;
    synchronized (this) {
      loadGeneration = generation;
    }
    value = loader.get();
    if (value != null) {
      synchronized (this) {
        if (generation == loadGeneration) {
          entries.put(key, value);
        }
      }
    }
    return value;
  }

  public synchronized void remove(K key) {
    generation++;
    entries.remove(key);
  }

  public synchronized void removeIf(Predicate<V> condition) {
    generation++;
    entries.values().removeIf(condition);
  }

  public synchronized void clear() {
    generation++;
    entries.clear();
  }
}
