package org.welvelix.social.core.activity.model;

/**
 * The stream an activity is posted in: that of a user or of a space, known by the identity owning
 * it.
 */
public class ActivityStream {

  /** Whose stream it is. */
  public enum Type {
    USER, SPACE
  }

  private final Type   type;

  private final String id;

  private final String prettyId;

  /**
   * @param id identity id of the owner
   * @param prettyId remote id of the owner: the user name, the space pretty name
   */
  public ActivityStream(Type type, String id, String prettyId) {
    this.type = type;
    this.id = id;
    this.prettyId = prettyId;
  }

  public Type getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getPrettyId() {
    return prettyId;
  }
}
