// Stand-in for the platform's SettingValue: one stored setting value.
package org.welvelix.commons.api.settings;

public class SettingValue<T> {

  private final T value;

  private SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public T getValue() {
    return value;
  }
}
