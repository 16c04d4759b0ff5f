package org.welvelix.social.core.space;

/**
 * A refused change of a space.
 */
public class SpaceException extends Exception {

  private static final long serialVersionUID = 1L;

  public enum Code {
    /** The user may not place spaces under that parent. */
    SUBSPACES_PERMISSIONS,
    /** The parent is the space itself, one of its descendants, or does not take the space's template. */
    SUBSPACES_INVALID_PARENT,
    /** The space's template is one of subspaces: it needs a parent. */
    SUBSPACES_PARENT_REQUIRED
  }

  private final Code code;

  public SpaceException(Code code) {
    super(code.name());
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
