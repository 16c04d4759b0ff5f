package org.welvelix.social.core.activity;

import org.welvelix.social.core.activity.model.ExoSocialActivity;

/**
 * What happened to an activity, told to the {@link ActivityListenerPlugin}s.
 */
public class ActivityLifeCycleEvent {

  /** What happened. */
  public enum Type {
    /** The activity was posted: it holds its id and stream. */
    SAVE_ACTIVITY
  }

  private final Type              type;

  private final ExoSocialActivity activity;

  public ActivityLifeCycleEvent(Type type, ExoSocialActivity activity) {
    this.type = type;
    this.activity = activity;
  }

  public Type getType() {
    return type;
  }

  public ExoSocialActivity getActivity() {
    return activity;
  }
}
