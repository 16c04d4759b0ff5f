package org.welvelix.social.core.storage;

/**
 * A write of a space that stored nothing.
 */
public class SpaceStorageException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public enum Type {
    /** Another change got there first: a lock was not granted, or the space moved meanwhile. */
    CONCURRENT_UPDATE,
    /** The space, or its new parent, does not exist. */
    FAILED_TO_SAVE_SPACE
  }

  private final Type type;

  public SpaceStorageException(Type type, String message, Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  public Type getType() {
    return type;
  }
}
