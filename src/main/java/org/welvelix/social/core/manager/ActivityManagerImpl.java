/*
 * Implements ActivityManager on top of ActivityDAO, converting between ActivityEntity rows and
 * ExoSocialActivity objects. String ids from the model are parsed into the numeric keys the DAO
 * uses. Each activity read back gets a stream built from its owner identity. For a single activity
 * that identity is fetched through IdentityManager; for a page of a stream it is the caller's.
 * Saving creates the row first, fills the id, time and stream into the caller's activity, and only
 * then tells the registered listeners.
 */
package org.welvelix.social.core.manager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.welvelix.social.core.activity.ActivityLifeCycleEvent;
import org.welvelix.social.core.activity.ActivityListenerPlugin;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.entity.ActivityEntity;

@Service
public class ActivityManagerImpl implements ActivityManager {

  private final ActivityDAO     activityDAO;

  private final IdentityManager identityManager;

  /**
   * Copy-on-write, so a listener can be added while a save is iterating; each save walks a
   * snapshot of the list.
   */
  private final List<ActivityListenerPlugin> listeners = new CopyOnWriteArrayList<>();

  public ActivityManagerImpl(ActivityDAO activityDAO, IdentityManager identityManager) {
    this.activityDAO = activityDAO;
    this.identityManager = identityManager;
  }

  @Override
  public ExoSocialActivity getActivity(String activityId) {
    // Ids that are not all digits, such as "12a", yield null instead of reaching Long.valueOf;
    // null and empty ids do too.
    ActivityEntity entity = StringUtils.isNumeric(activityId) ? activityDAO.find(Long.valueOf(activityId)) : null;
    // The owner is stored as a number but identities are looked up by string id, hence
    // String.valueOf.
    return entity == null ? null : toActivity(entity, identityManager.getIdentity(String.valueOf(entity.getOwnerId())));
  }

  @Override
  public String getActivityTitle(ExoSocialActivity activity) {
    return StringUtils.defaultString(activity.getTitle());
  }

  @Override
  public void saveActivityNoReturn(Identity streamOwner, ExoSocialActivity activity) {
    ActivityEntity entity = new ActivityEntity();
    entity.setTitle(activity.getTitle());
    // Poster and owner ids must be numeric strings; otherwise Long.parseLong throws before the DAO
    // is called.
    entity.setPosterId(Long.parseLong(activity.getPosterId()));
    entity.setOwnerId(Long.parseLong(streamOwner.getId()));
    // The posted time comes from the server clock; any time already on the activity is overwritten
    // below.
    entity.setPosted(new Date());
    if (activity.getTemplateParams() != null) {
      // Copies the entries into the entity's own map, so later changes to the activity's map are
      // not stored.
      entity.getTemplateParams().putAll(activity.getTemplateParams());
    }
    activityDAO.create(entity);
    // The generated id is read back only after create, so the activity is filled in once the row
    // has been created.
    activity.setId(String.valueOf(entity.getId()));
    activity.setPostedTime(entity.getPosted().getTime());
    activity.setActivityStream(toStream(streamOwner));
    activity.setStreamOwner(streamOwner.getRemoteId());
    ActivityLifeCycleEvent event = new ActivityLifeCycleEvent(ActivityLifeCycleEvent.Type.SAVE_ACTIVITY, activity);
    // Listeners run one after another in registration order. An exception from one skips the later
    // listeners and reaches the caller.
    listeners.forEach(listener -> listener.saveActivity(event));
  }

  @Override
  public List<ExoSocialActivity> getActivitiesOfStream(Identity streamOwner, Long beforeId, Long afterId, int offset, int limit) {
    // Every entity in the page takes the caller's identity as owner, so none of them needs a
    // further identity lookup.
    return activityDAO.getActivitiesOfStream(Long.parseLong(streamOwner.getId()), beforeId, afterId, offset, limit)
                      .stream()
                      .map(entity -> toActivity(entity, streamOwner))
                      .toList();
  }

  @Override
  public int countActivitiesOfStream(Identity streamOwner, Long beforeId, Long afterId) {
    return activityDAO.countActivitiesOfStream(Long.parseLong(streamOwner.getId()), beforeId, afterId);
  }

  @Override
  public void updateActivity(ExoSocialActivity activity) {
    // Only the title and template parameters change; poster, owner and posted time keep their
    // stored values.
    ActivityEntity entity = activityDAO.find(Long.valueOf(activity.getId()));
    entity.setTitle(activity.getTitle());
    // The stored parameters are replaced as a whole: stored {a=1, b=2} updated with {a=3} ends as
    // {a=3}, and null parameters leave the map empty.
    entity.getTemplateParams().clear();
    if (activity.getTemplateParams() != null) {
      entity.getTemplateParams().putAll(activity.getTemplateParams());
    }
    activityDAO.update(entity);
  }

  @Override
  public void addActivityEventListener(ActivityListenerPlugin listener) {
    listeners.add(listener);
  }

  private static ExoSocialActivity toActivity(ActivityEntity entity, Identity owner) {
    ExoSocialActivity activity = new ExoSocialActivity();
    activity.setId(String.valueOf(entity.getId()));
    activity.setTitle(entity.getTitle());
    activity.setPosterId(String.valueOf(entity.getPosterId()));
    activity.setPostedTime(entity.getPosted().getTime());
    activity.setActivityStream(toStream(owner));
    activity.setStreamOwner(owner.getRemoteId());
    // A copy, so edits to the returned activity do not reach the entity's map.
    activity.setTemplateParams(new HashMap<>(entity.getTemplateParams()));
    return activity;
  }

  private static ActivityStream toStream(Identity owner) {
    // Only the space provider id gives a SPACE stream; every other provider id gives USER.
    ActivityStream.Type type = Identity.SPACE_PROVIDER.equals(owner.getProviderId()) ? ActivityStream.Type.SPACE
                                                                                    : ActivityStream.Type.USER;
    return new ActivityStream(type, owner.getId(), owner.getRemoteId());
  }
}
