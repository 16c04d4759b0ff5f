// Stand-in for the platform's ArgumentLiteral: the key of a typed notification argument.
package org.welvelix.commons.api.notification.model;

public class ArgumentLiteral<T> {

  private final String key;

  public ArgumentLiteral(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }
}
