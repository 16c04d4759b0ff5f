// Stand-in for Juzu's Cardinality: how many values a phase parameter takes (one, in the companions here).
package juzu.impl.common;

public enum Cardinality {
  SINGLE
}
