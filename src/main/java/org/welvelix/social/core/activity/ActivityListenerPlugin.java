package org.welvelix.social.core.activity;

/**
 * A listener of the activities' life cycle, added to the activity manager as a kernel plug-in
 * ({@code addActivityEventListener}); it is called on the thread that posts.
 */
public abstract class ActivityListenerPlugin {

  /** An activity was posted. */
  public abstract void saveActivity(ActivityLifeCycleEvent event);
}
