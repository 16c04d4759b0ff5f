package org.welvelix.social.core.manager;

import java.util.List;

import org.welvelix.social.core.activity.ActivityListenerPlugin;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;

/**
 * The activities posted in the streams of users and spaces.
 */
public interface ActivityManager {

  /**
   * @return the activity with its stream, null if none
   */
  ExoSocialActivity getActivity(String activityId);

  /**
   * @return the title to show for the activity, empty when it has none
   */
  String getActivityTitle(ExoSocialActivity activity);

  /**
   * Posts the activity, by its poster, in the stream of the owner; the activity gets its id, time
   * and stream, then the listeners are told.
   */
  void saveActivityNoReturn(Identity streamOwner, ExoSocialActivity activity);

  /**
   * @param beforeId only activities older than this one; null for no bound
   * @param afterId only activities newer than this one; null for no bound
   * @return a page of the activities of the owner's stream, newest first
   */
  List<ExoSocialActivity> getActivitiesOfStream(Identity streamOwner, Long beforeId, Long afterId, int offset, int limit);

  /**
   * @return how many activities {@link #getActivitiesOfStream} lists in all its pages
   */
  int countActivitiesOfStream(Identity streamOwner, Long beforeId, Long afterId);

  /**
   * Saves the activity's title and template parameters.
   */
  void updateActivity(ExoSocialActivity activity);

  /**
   * Adds a listener told of each activity posted.
   */
  void addActivityEventListener(ActivityListenerPlugin listener);
}
