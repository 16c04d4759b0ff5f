// Stand-in for the platform's settings store: settings by context, scope and name, kept in memory.
package org.welvelix.commons.api.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Settings live only in this in-memory map, so they are lost when the program stops, unlike the
 * platform's settings service, which stores them in its database.
 */
@Service
public class SettingService {

  private record Key(String contextName, String contextId, String scopeName, String scopeId, String name)
      implements Comparable<Key> {
    @Override
    public int compareTo(Key other) {
      return toString().compareTo(other.toString());
    }
  }

  /** Sorted, so that every listing comes in one stable order. */
  private final Map<Key, SettingValue<?>> settings = new TreeMap<>();

  public synchronized void set(Context context, Scope scope, String name, SettingValue<?> value) {
    settings.put(key(context, scope, name), value);
  }

  public synchronized void remove(Context context, Scope scope, String name) {
    settings.remove(key(context, scope, name));
  }

  public synchronized SettingValue<?> get(Context context, Scope scope, String name) {
    return settings.get(key(context, scope, name));
  }

  public synchronized List<Context> getContextsByTypeAndScopeAndSettingName(String contextType,
                                                                          String scopeType,
                                                                          String scopeName,
                                                                          String settingName,
                                                                          int offset,
                                                                          int limit) {
    return settings.keySet()
                   .stream()
                   .filter(key -> Objects.equals(key.contextName(), contextType) && Objects.equals(key.scopeName(), scopeType)
                       && Objects.equals(key.scopeId(), scopeName) && Objects.equals(key.name(), settingName))
                   .skip(offset)
                   .limit(limit)
                   .map(key -> new Context(key.contextName(), key.contextId()))
                   .toList();
  }

  @SuppressWarnings("rawtypes")
  public synchronized Map<String, SettingValue> getSettingsByContextAndScope(String contextType,
                                                                            String contextName,
                                                                            String scopeType,
                                                                            String scopeName) {
    Map<String, SettingValue> result = new LinkedHashMap<>();
    settings.forEach((key, value) -> {
      if (Objects.equals(key.contextName(), contextType) && Objects.equals(key.contextId(), contextName)
          && Objects.equals(key.scopeName(), scopeType) && Objects.equals(key.scopeId(), scopeName)) {
        result.put(key.name(), value);
      }
    });
    return result;
  }

  private static Key key(Context context, Scope scope, String name) {
    return new Key(context.getName(), context.getId(), scope.getName(), scope.getId(), name);
  }
}
