// Stand-in for Juzu's PhaseParameter: a handler parameter whose value the request carries by name.
package juzu.impl.request;

import juzu.impl.common.Cardinality;

/**
 * Values are single strings: the companions here declare only {@code String} parameters of
 * cardinality {@link Cardinality#SINGLE}, without alias.
 */
public class PhaseParameter extends ControlParameter {

  public PhaseParameter(String name, Class<?> type, Class<?> valueType, Cardinality cardinality, String alias) {
    super(name);
  }
}
