/*
 * Answers REST calls about spaces: it gives a filtered page of the signed-in user's member spaces,
 * and reads or posts activities in one space's stream. Each endpoint resolves the space and the
 * user through SpaceService and RestUtils and checks access. It then turns domain objects into
 * DataEntity maps through EntityBuilder and wraps lists in a CollectionEntity carrying the offset,
 * the limit and, when asked, the size. The instance's three managers are reached by the static
 * bodies through the instance passed as their first argument.
 */
package org.welvelix.social.rest.impl.space;

import io.melbetro.social.search.model.SearchFieldMatch;
import io.melbetro.social.search.model.SearchFieldMatches;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.springframework.stereotype.Component;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.SpaceListAccess;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.rest.api.EntityBuilder;
import org.welvelix.social.rest.entity.ActivityEntity;
import org.welvelix.social.rest.entity.CollectionEntity;
import org.welvelix.social.rest.entity.DataEntity;
import org.welvelix.social.service.rest.RestUtils;

/**
 * The spaces of the signed-in user and their activity streams. The bodies of the activity methods
 * are the static {@code _aroundBody} methods that the {@code SpaceRest$AjcClosure} classes call
 * when an advice resumes them; nothing weaves advices here, so the methods call them directly.
 */
@Component
@Path("/v1/social/spaces")
public class SpaceRest {

  private final SpaceService    spaceService;

  private final IdentityManager identityManager;

  private final ActivityManager activityManager;

  /**
   * The services arrive through the constructor and are not checked here, so a null one fails only
   * when first used.
   */
  public SpaceRest(SpaceService spaceService, IdentityManager identityManager, ActivityManager activityManager) {
    this.spaceService = spaceService;
    this.identityManager = identityManager;
    this.activityManager = activityManager;
  }

  /**
   * Lists the spaces the user is a member of that match the searched text; a space found by other
   * fields than its name carries them as {@code fieldMatches}.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSpaces(@QueryParam("q") String search,
                            @QueryParam("offset") @DefaultValue("0") int offset,
                            @QueryParam("limit") @DefaultValue("20") int limit) throws Exception {
    // The search text is passed to the filter as given, null included.
    SpaceFilter filter = new SpaceFilter();
    filter.setSpaceNameSearchCondition(search);
    ListAccess<Space> spaces = spaceService.getMemberSpacesByFilter(RestUtils.getCurrentUser(), filter);
    // Only the page from offset to limit is loaded. Each space is built into an entity and reduced
    // to its DataEntity map, so addFieldMatches can later read its id by key and add entries to
    // that same map.
    List<DataEntity> entities = Arrays.stream(spaces.load(offset, limit))
                                      .map(space -> EntityBuilder.buildEntityFromSpace(space).getDataEntity())
                                      .toList();
    // The offset and limit are echoed as given under their own keys, next to the page stored under
    // the key spaces.
    CollectionEntity collection = new CollectionEntity(entities, "spaces", offset, limit);
    // The size here counts every matching space, not only this page, and it is always set for this
    // endpoint.
    collection.setSize(spaces.getSize());
    // This must run after the entities are built, because it writes into the same map objects that
    // the collection holds by reference.
    addFieldMatches(collection, spaces);
    return Response.ok(collection).build();
  }

  /**
   * Lists the activities of the space's stream, newest first.
   *
   * @param before only activities older than this activity id
   * @param after only activities newer than this activity id
   * @param returnSize whether to give the number of activities of all the pages
   * @param expand relations to embed ({@code poster})
   */
  @GET
  @Path("{id}/activities")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getSpaceActivitiesById(@Context UriInfo uriInfo,
                                         @PathParam("id") String id,
                                         @QueryParam("offset") @DefaultValue("0") int offset,
                                         @QueryParam("limit") @DefaultValue("20") int limit,
                                         @QueryParam("before") String before,
                                         @QueryParam("after") String after,
                                         @QueryParam("returnSize") boolean returnSize,
                                         @QueryParam("expand") String expand) {
    // Forwards every argument with a null join point; the body never reads it.
    return getSpaceActivitiesById_aroundBody4(this, uriInfo, id, offset, limit, before, after, returnSize, expand, null);
  }

  /**
   * Posts an activity, of the title given, in the space's stream; only its members may.
   *
   * @param expand relations to embed in the answer ({@code poster})
   */
  @POST
  @Path("{id}/activities")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response postActivityOnSpace(@Context UriInfo uriInfo,
                                      @PathParam("id") String id,
                                      @QueryParam("expand") String expand,
                                      ActivityEntity model) {
    // Same forwarding as the read endpoint; the bound model is passed on untouched, and its null
    // case is handled in the body.
    return postActivityOnSpace_aroundBody6(this, uriInfo, id, expand, model, null);
  }

  /**
   * Attaches to each space entity of the page the fields that matched the search, when the list
   * searched tells them.
   */
  static void addFieldMatches(CollectionEntity collection, ListAccess<Space> spaces) {
    // Only a SpaceListAccess carries field matches; any other list leaves the entities as they
    // are.
    if (!(spaces instanceof SpaceListAccess spaceListAccess)) {
      return;
    }
    // The matches are keyed by space id as text, so each entity's id goes through String.valueOf
    // before lookup; an entity with no id looks up "null".
    Map<String, SearchFieldMatches> fieldMatches = spaceListAccess.getFieldMatches();
    for (DataEntity entity : collection.getEntities()) {
      SearchFieldMatches matches = fieldMatches.get(String.valueOf(entity.get("id")));
      if (matches != null) {
        // A new map is made for each matched space, so entities never share a block; its items
        // become small label and valueHtml maps through toEntity.
        DataEntity block = new DataEntity();
        block.put("icon", matches.icon());
        block.put("tooltip", matches.tooltip());
        block.put("items", matches.items().stream().map(SpaceRest::toEntity).toList());
        block.put("more", matches.more());
        block.put("moreLabel", matches.moreLabel());
        entity.put("fieldMatches", block);
      }
    }
  }

  /**
   * The checks run in a fixed order: a bad or unknown id gives 404, missing view rights give 401,
   * then a malformed before or after gives 400. So a 400 only reaches a user allowed to view the
   * space.
   */
  static Response getSpaceActivitiesById_aroundBody4(SpaceRest spaceRest,
                                                      UriInfo uriInfo,
                                                      String id,
                                                      int offset,
                                                      int limit,
                                                      String before,
                                                      String after,
                                                      boolean returnSize,
                                                      String expand,
                                                      JoinPoint joinPoint) {
    // isNumeric rejects null, empty, signed and decimal text, so "" or "-1" gives 404 without a
    // lookup.
    Space space = StringUtils.isNumeric(id) ? spaceRest.spaceService.getSpaceById(id) : null;
    if (space == null) {
      return Response.status(Status.NOT_FOUND).build();
    }
    if (!spaceRest.spaceService.canViewSpace(space, RestUtils.getCurrentUser())) {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    // isActivityId accepts a missing value, so before and after are each optional.
    if (!isActivityId(before) || !isActivityId(after)) {
      return Response.status(Status.BAD_REQUEST).build();
    }
    // A null cursor stays null so the stream query has no bound on that side; for example, "123"
    // becomes 123L.
    Long beforeId = before == null ? null : Long.valueOf(before);
    Long afterId = after == null ? null : Long.valueOf(after);
    // The activities come from the stream of the space's identity, fetched through
    // getOrCreateSpaceIdentity by the space's pretty name.
    Identity spaceIdentity = spaceRest.identityManager.getOrCreateSpaceIdentity(space.getPrettyName());
    List<ExoSocialActivity> activities = spaceRest.activityManager.getActivitiesOfStream(spaceIdentity,
                                                                                         beforeId,
                                                                                         afterId,
                                                                                         offset,
                                                                                         limit);
    // expand is handed unchanged to the building of each activity; the built list is stored under
    // the key activities.
    CollectionEntity collection = new CollectionEntity(activities.stream()
                                                                 .map(activity -> EntityBuilder.buildEntityFromActivity(activity,
                                                                                                                         expand)
                                                                                               .getDataEntity())
                                                                 .toList(),
                                                       "activities",
                                                       offset,
                                                       limit);
    // Counting is a second query with the same before and after bounds, made only when returnSize
    // is true; otherwise the answer has no size entry.
    if (returnSize) {
      collection.setSize(spaceRest.activityManager.countActivitiesOfStream(spaceIdentity, beforeId, afterId));
    }
    return Response.ok(collection).build();
  }

  /**
   * Posting checks isMember rather than canViewSpace as reading does; the 404 for an unknown space
   * still comes first.
   */
  static Response postActivityOnSpace_aroundBody6(SpaceRest spaceRest,
                                                   UriInfo uriInfo,
                                                   String id,
                                                   String expand,
                                                   ActivityEntity model,
                                                   JoinPoint joinPoint) {
    Space space = StringUtils.isNumeric(id) ? spaceRest.spaceService.getSpaceById(id) : null;
    if (space == null) {
      return Response.status(Status.NOT_FOUND).build();
    }
    String user = RestUtils.getCurrentUser();
    if (!spaceRest.spaceService.isMember(space, user)) {
      return Response.status(Status.UNAUTHORIZED).build();
    }
    // This check comes after the membership check, so only a member sending no model or a blank
    // title gets 400.
    if (model == null || StringUtils.isBlank(model.getTitle())) {
      return Response.status(Status.BAD_REQUEST).build();
    }
    // Only the title and the poster are set before saving. The answer is built from this same
    // object after saveActivityNoReturn, so it shows the object's state after the save.
    ExoSocialActivity activity = new ExoSocialActivity();
    activity.setTitle(model.getTitle());
    // The poster is the id of the signed-in user's own identity, not anything taken from the
    // posted model.
    activity.setPosterId(spaceRest.identityManager.getOrCreateUserIdentity(user).getId());
    spaceRest.activityManager.saveActivityNoReturn(spaceRest.identityManager.getOrCreateSpaceIdentity(space.getPrettyName()),
                                                   activity);
    return Response.ok(EntityBuilder.buildEntityFromActivity(activity, expand).getDataEntity()).build();
  }

  /**
   * Null counts as valid so that an absent cursor passes; "" and "12a" do not.
   */
  private static boolean isActivityId(String id) {
    return id == null || StringUtils.isNumeric(id);
  }

  /**
   * Only label and valueHtml are copied from each match.
   */
  private static DataEntity toEntity(SearchFieldMatch match) {
    DataEntity entity = new DataEntity();
    entity.put("label", match.label());
    entity.put("valueHtml", match.valueHtml());
    return entity;
  }
}
