package org.welvelix.social.core.activity.model;

import java.util.Map;

/**
 * An activity: a title posted by an identity in a stream. The identities that commented on it,
 * were mentioned in it or liked it are given by their ids; nothing here comments, mentions or
 * likes yet, so those lists are empty.
 */
public class ExoSocialActivity {

  private static final String[] NONE            = new String[0];

  private String                id;

  private String                title;

  private String                posterId;

  private long                  postedTime;

  private ActivityStream        activityStream;

  private String[]              commentedIds    = NONE;

  private String[]              mentionedIds    = NONE;

  private String[]              likeIdentityIds = NONE;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /** @return the identity id of the poster */
  public String getPosterId() {
    return posterId;
  }

  public void setPosterId(String posterId) {
    this.posterId = posterId;
  }

  /** @return the time it was posted, in milliseconds */
  public long getPostedTime() {
    return postedTime;
  }

  public void setPostedTime(long postedTime) {
    this.postedTime = postedTime;
  }

  public ActivityStream getActivityStream() {
    return activityStream;
  }

  public void setActivityStream(ActivityStream activityStream) {
    this.activityStream = activityStream;
  }

  public String[] getCommentedIds() {
    return commentedIds;
  }

  public String[] getMentionedIds() {
    return mentionedIds;
  }

  public String[] getLikeIdentityIds() {
    return likeIdentityIds;
  }

  private String              streamOwner;

  private Map<String, String> templateParams;

  /** @return the remote id of the stream's owner: a user name, a space pretty name */
  public String getStreamOwner() {
    return streamOwner;
  }

  public void setStreamOwner(String streamOwner) {
    this.streamOwner = streamOwner;
  }

  /**
   * @return the parameters of the activity's template (e.g. {@code id}, the identifiers of the
   *         attached documents joined by {@code |@|}), null if none
   */
  public Map<String, String> getTemplateParams() {
    return templateParams;
  }

  public void setTemplateParams(Map<String, String> templateParams) {
    this.templateParams = templateParams;
  }
}
