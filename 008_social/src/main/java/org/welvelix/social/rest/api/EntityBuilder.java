package org.welvelix.social.rest.api;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.rest.entity.ActivityEntity;
import org.welvelix.social.rest.entity.DataEntity;
import org.welvelix.social.rest.entity.SpaceEntity;

/**
 * Builds the REST entities from the social model.
 */
public class EntityBuilder {

  /** The {@code expand} value embedding the poster of an activity instead of its identity id. */
  public static final String POSTER_EXPAND = "poster";

  private EntityBuilder() {
  }

  /**
   * @param membershipList name of a space's membership list ({@code member}, {@code manager},
   *          {@code pending}...), in any case
   * @return the status whose rows make up that list; MEMBER for any other name
   */
  public static SpaceMembershipStatus toMembershipStatus(String membershipList) {
    return switch (StringUtils.lowerCase(membershipList, Locale.ROOT)) {
      case "manager" -> SpaceMembershipStatus.MANAGER;
      case "publisher" -> SpaceMembershipStatus.PUBLISHER;
      case "redactor" -> SpaceMembershipStatus.REDACTOR;
      case "invited" -> SpaceMembershipStatus.INVITED;
      case "pending" -> SpaceMembershipStatus.PENDING;
      case "ignored" -> SpaceMembershipStatus.IGNORED;
      case null, default -> SpaceMembershipStatus.MEMBER;
    };
  }

  public static SpaceEntity buildEntityFromSpace(Space space) {
    SpaceEntity entity = new SpaceEntity(space.getId());
    entity.put("displayName", space.getDisplayName());
    entity.put("prettyName", space.getPrettyName());
    entity.put("description", space.getDescription());
    return entity;
  }

  /**
   * @param expand comma-separated relations to embed: {@value #POSTER_EXPAND} gives the poster's id,
   *          user name and full name instead of its identity id
   */
  public static ActivityEntity buildEntityFromActivity(ExoSocialActivity activity, String expand) {
    ActivityEntity entity = new ActivityEntity();
    entity.put("id", activity.getId());
    entity.put("title", activity.getTitle());
    if (expand != null && Arrays.asList(StringUtils.split(expand, ", ")).contains(POSTER_EXPAND)) {
      Identity poster = CommonsUtils.getService(IdentityManager.class).getIdentity(activity.getPosterId());
      DataEntity posterEntity = new DataEntity();
      posterEntity.put("id", poster.getId());
      posterEntity.put("username", poster.getRemoteId());
      posterEntity.put("fullname", poster.getProfile().getFullName());
      entity.put("poster", posterEntity);
    } else {
      entity.put("poster", activity.getPosterId());
    }
    ActivityStream stream = activity.getActivityStream();
    DataEntity streamEntity = new DataEntity();
    streamEntity.put("type", stream.getType().name().toLowerCase(Locale.ROOT));
    streamEntity.put("id", stream.getPrettyId());
    entity.put("activityStream", streamEntity);
    entity.put("createDate", Instant.ofEpochMilli(activity.getPostedTime()).toString());
    return entity;
  }
}
