/*
 * Answers the people-suggestion endpoint. Depending on typeOfRelation, it picks candidate
 * identities from relationships, space members, a general user search or an activity's
 * participants, then merges them, sorts them by display text and trims them to the limit. All
 * candidates go into one LinkedHashMap keyed by kind and name, so a person or space found by
 * several sources appears once, with the text from the first source that added it. The helpers
 * build a new ProfileFilter for each query. Every answer, whether success or refusal, is sent with
 * a no-store cache rule.
 */
package org.welvelix.social.service.rest;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.social.core.activity.model.ActivityStream;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.service.rest.api.models.IdentityNameList;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Suggestions of people, by name, for the signed-in user: never for the user a request names.
 */
@Component
@Path("/social/people")
public class PeopleRestService {

  /**
   * Used when limit is absent; it caps each source query and also the final merged list.
   */
  private static final int    DEFAULT_LIMIT = 20;

  /**
   * The four managers are injected into fields after the no-argument constructor has run, so they
   * are still null inside that constructor.
   */
  @Autowired
  private RelationshipManager relationshipManager;

  @Autowired
  private SpaceService        spaceService;

  @Autowired
  private IdentityManager     identityManager;

  @Autowired
  private ActivityManager     activityManager;

  public PeopleRestService() {
  }

  /**
   * Suggests the users whose name matches, sorted by name in the request's language:
   * {@code pending}, {@code incoming}, {@code confirmed}: the connection requests sent, received,
   * and the connections; {@code member_of_space}: the members of the space; {@code user_to_invite}:
   * the connections and other users; {@code share_document}: the user's spaces, connections and
   * internal users, or the other members of the space given; {@code mention_activity_stream}: the
   * connections and other users; {@code mention_comment}: the activity's participants, with the
   * space's members or the connections.
   *
   * @param currentUser blank, the searches of users may suggest the signed-in user; else they don't
   * @param activityId the activity commented, for {@code mention_comment}
   * @param limit the most suggestions, 20 by default
   * @param spacePrettyName the space, for {@code member_of_space} and {@code share_document}
   * @param format {@code json}
   * @return the suggestions, never stored by caches; 401 without a signed-in user
   */
  @GET
  @Path("suggest.{format}")
  public Response suggestUsernames(@Context UriInfo uriInfo,
                                   @Context HttpServletRequest request,
                                   @QueryParam("nameToSearch") String name,
                                   @QueryParam("currentUser") String currentUser,
                                   @QueryParam("typeOfRelation") String typeOfRelation,
                                   @QueryParam("activityId") String activityId,
                                   @QueryParam("limit") Integer limit,
                                   @QueryParam("spacePrettyName") String spacePrettyName,
                                   @PathParam("format") String format) throws Exception {
    // The session user is checked first, so an anonymous call gets 401 before its format or type
    // is looked at.
    String user = RestUtils.getCurrentUser();
    if (user == null) {
      return refuse(Status.UNAUTHORIZED);
    }
    Locale locale = request.getLocale();
    // format is the suffix of suggest.{format}; a format Util does not map gives 415.
    MediaType mediaType = Util.getMediaType(format);
    if (mediaType == null) {
      return refuse(Status.UNSUPPORTED_MEDIA_TYPE);
    }
    Identity viewer = RestUtils.getCurrentIdentity();
    // Only whether currentUser is blank matters, never its text: a non-blank value always scopes
    // the searches by the signed-in identity.
    Identity searchViewer = StringUtils.isBlank(currentUser) ? null : viewer;
    // A null limit becomes 20. A negative limit reaches the source queries as is, and only the
    // final cut clamps it to at least 0.
    int max = limit == null ? DEFAULT_LIMIT : limit;
    // Insertion order only decides which source wins a repeated key, since the list is sorted by
    // text afterwards.
    Map<String, IdentityNameList.Option> options = new LinkedHashMap<>();
    // Because the switch names null, a null typeOfRelation reaches the last branch instead of
    // throwing.
    switch (typeOfRelation) {
    case "pending" -> addUsers(options, load(relationshipManager.getOutgoingByFilter(viewer, filter(name, searchViewer)), max));
    case "incoming" -> addUsers(options, load(relationshipManager.getIncomingByFilter(viewer, filter(name, searchViewer)), max));
    case "confirmed" -> addUsers(options, load(relationshipManager.getConnectionsByFilter(viewer, filter(name, searchViewer)), max));
    case "member_of_space" -> {
      Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
      if (space == null) {
        return refuse(Status.NOT_FOUND);
      }
      // Users are searched first and filtered by membership after loading. For example, with max
      // 20, if only 3 of the first 20 users found are members, 3 are suggested.
      addUsers(options, Stream.of(load(users(name, searchViewer), max))
                              .filter(identity -> ArrayUtils.contains(space.getMembers(), identity.getRemoteId()))
                              .toArray(Identity[]::new));
    }
    case "user_to_invite" -> {
      addUsers(options, load(relationshipManager.getConnectionsByFilter(viewer, filter(name, searchViewer)), max));
      // The general search only adds users not already suggested as connections.
      addUsers(options, load(users(name, searchViewer), max));
    }
    case "share_document" -> {
      // When a space is given, its member filter has no viewer and the whole member list is
      // loaded, from 0 to getSize(), with max applied only at the final cut. The signed-in user is
      // then dropped from the list.
      if (spacePrettyName != null) {
        Space space = spaceService.getSpaceByPrettyName(spacePrettyName);
        if (space == null) {
          return refuse(Status.NOT_FOUND);
        }
        ListAccess<Identity> members = identityManager.getSpaceIdentityByProfileFilter(space,
                                                                                       filter(name, null),
                                                                                       SpaceMemberFilterListAccess.Type.MEMBER,
                                                                                       true);
        addUsers(options, Stream.of(members.load(0, members.getSize()))
                                .filter(identity -> !user.equals(identity.getRemoteId()))
                                .toArray(Identity[]::new));
      } else {
        // Without a space, the user's own spaces matching the name come first, keyed
        // space:prettyName so they cannot clash with user keys; a blank display name falls back to
        // the pretty name.
        SpaceFilter spaceFilter = new SpaceFilter();
        spaceFilter.setSpaceNameSearchCondition(name);
        ListAccess<Space> spaces = spaceService.getMemberSpacesByFilter(user, spaceFilter);
        for (Space space : spaces.load(0, max)) {
          options.put("space:" + space.getPrettyName(),
                      new IdentityNameList.Option("space",
                                                  space.getPrettyName(),
                                                  StringUtils.defaultIfBlank(space.getDisplayName(), space.getPrettyName())));
        }
        addUsers(options, load(relationshipManager.getConnectionsByFilter(viewer, filter(name, searchViewer)), max));
        // Users that Util.isExternal flags are dropped only from the general search; connections
        // are kept either way.
        addUsers(options, Stream.of(load(users(name, searchViewer), max))
                                .filter(identity -> !Util.isExternal(identity.getRemoteId()))
                                .toArray(Identity[]::new));
      }
    }
    case "mention_activity_stream" -> {
      addUsers(options, load(relationshipManager.getConnectionsByFilter(viewer, filter(name, searchViewer)), max));
      // Mention candidates come from the identity storage with the CONFIRMED relationship type,
      // from offset 0, with at most max results.
      addUsers(options, identityManager.getIdentityStorage()
                                       .getIdentitiesForMentions(Identity.USER_PROVIDER,
                                                                 filter(name, searchViewer),
                                                                 Relationship.Type.CONFIRMED,
                                                                 0,
                                                                 max,
                                                                 false)
                                       .toArray(Identity[]::new));
    }
    case "mention_comment" -> {
      // An unknown activityId gives 404; a null one is passed to getActivity as is.
      ExoSocialActivity activity = activityManager.getActivity(activityId);
      if (activity == null) {
        return refuse(Status.NOT_FOUND);
      }
      // Participants are the poster, commenter, mentioned and liker ids, as identity ids; blank
      // ids are dropped and the set removes repeats.
      Set<String> participants = Stream.of(new String[] { activity.getPosterId() },
                                           activity.getCommentedIds(),
                                           activity.getMentionedIds(),
                                           activity.getLikeIdentityIds())
                                       .flatMap(Stream::of)
                                       .filter(StringUtils::isNotBlank)
                                       .collect(Collectors.toSet());
      if (!participants.isEmpty()) {
        // Every matching user is loaded, with Integer.MAX_VALUE as the limit, because participants
        // are matched by identity id only after loading.
        addUsers(options, Stream.of(load(users(name, searchViewer), Integer.MAX_VALUE))
                                .filter(identity -> participants.contains(identity.getId()))
                                .toArray(Identity[]::new));
      }
      ActivityStream stream = activity.getActivityStream();
      // Only a space stream leads to space members; a user stream, or a space not found by its
      // pretty id, falls back to the connections.
      Space space = stream.getType() == ActivityStream.Type.SPACE ? spaceService.getSpaceByPrettyName(stream.getPrettyId()) : null;
      if (space != null) {
        // This member query uses the viewer-scoped filter and false as its last argument, unlike
        // the share_document query, which passes a null viewer and true.
        addUsers(options, load(identityManager.getSpaceIdentityByProfileFilter(space,
                                                                               filter(name, searchViewer),
                                                                               SpaceMemberFilterListAccess.Type.MEMBER,
                                                                               false),
                               max));
      } else {
        addUsers(options, load(relationshipManager.getConnectionsByFilter(viewer, filter(name, searchViewer)), max));
      }
    }
    // A missing and an unknown typeOfRelation both give 400.
    case null, default -> {
      return refuse(Status.BAD_REQUEST);
    }
    }
    List<IdentityNameList.Option> suggestions = new ArrayList<>(options.values());
    // The list is sorted by display text with a Collator for the request's locale, so the order
    // follows that language's rules rather than raw character codes; List.sort is stable, so equal
    // texts keep their insertion order.
    suggestions.sort(Comparator.comparing(IdentityNameList.Option::getText, Collator.getInstance(locale)));
    // The cut comes after all sources are merged, so max limits the total. For example, 15
    // connections and 15 other distinct users with max 20 give the first 20 by name. Math.max
    // keeps a negative limit from making subList throw.
    Response response = Util.getResponse(new IdentityNameList(suggestions.subList(0, Math.min(Math.max(max, 0), suggestions.size()))),
                                         uriInfo,
                                         mediaType,
                                         Status.OK);
    // fromResponse copies the status, entity and headers of Util's response so that the cache rule
    // can be added on top.
    return Response.fromResponse(response).cacheControl(noStore()).build();
  }

  /**
   * This is the general user search: user identities matching the name, scoped by the viewer given
   * or unscoped when it is null, with false as the last flag.
   */
  private ListAccess<Identity> users(String name, Identity viewer) {
    return identityManager.getIdentitiesByProfileFilter(Identity.USER_PROVIDER, filter(name, viewer), false);
  }

  /**
   * A new filter is built for each call, so queries never share filter state.
   */
  private static ProfileFilter filter(String name, Identity viewer) {
    ProfileFilter filter = new ProfileFilter();
    filter.setName(name);
    filter.setViewerIdentity(viewer);
    return filter;
  }

  /** @return the first identities of the list; none for no list */
  private static Identity[] load(ListAccess<Identity> identities, int limit) throws Exception {
    // A null list gives an empty array so that addUsers can always loop; loading always starts at
    // offset 0.
    return identities == null ? new Identity[0] : identities.load(0, limit);
  }

  /** Adds the enabled users not suggested yet, by user name. */
  private static void addUsers(Map<String, IdentityNameList.Option> options, Identity[] identities) {
    for (Identity identity : identities) {
      // Disabled identities are skipped, and putIfAbsent keeps the first entry for each user name,
      // so later sources never replace its text.
      if (identity.isEnable()) {
        options.putIfAbsent("user:" + identity.getRemoteId(),
                            new IdentityNameList.Option("user", identity.getRemoteId(), identity.getProfile().getFullName()));
      }
    }
  }

  /**
   * Refusals carry no body, only the status and the no-store rule.
   */
  private static Response refuse(Status status) {
    return Response.status(status).cacheControl(noStore()).build();
  }

  /**
   * Only no-store is set; the other directives keep the defaults of CacheControl.
   */
  private static CacheControl noStore() {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setNoStore(true);
    return cacheControl;
  }
}
