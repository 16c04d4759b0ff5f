/*
 * Stores identities as IdentityEntity rows through IdentityDAO and maps them back, with profile
 * properties flattened into the entity's map of string properties. copy turns each profile value
 * into text, writing a Collection as JSON array text; toIdentity with readValue reverses this,
 * turning text that starts with "[" back into a list. Every read returns identities built by
 * toIdentity, which turns a null entity into null. getIdentitiesForMentions reuses
 * getIdentitiesByProfileFilter and drops the viewer's connections afterwards.
 */
package org.welvelix.social.core.jpa.storage;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.relationship.model.Relationship;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Identities in the database; the profile properties are the identity's properties, a multi-valued
 * one (a list of {@code {"value": …}}) as JSON array text.
 */
@Service
public class RDBMSIdentityStorageImpl implements IdentityStorage {

  /**
   * One shared mapper both writes collections and reads arrays back, so the two directions agree
   * on format.
   */
  private static final JsonMapper JSON_MAPPER = new JsonMapper();

  private final IdentityDAO   identityDAO;

  private final ConnectionDAO connectionDAO;

  private final ProfileSearchConnector profileSearchConnector;

  public RDBMSIdentityStorageImpl(IdentityDAO identityDAO,
                                  ConnectionDAO connectionDAO,
                                  ProfileSearchConnector profileSearchConnector) {
    this.identityDAO = identityDAO;
    this.connectionDAO = connectionDAO;
    this.profileSearchConnector = profileSearchConnector;
  }

  @Override
  public Identity findIdentityById(String id) {
    // Long.valueOf throws NumberFormatException for an id that is not numeric.
    return toIdentity(identityDAO.find(Long.valueOf(id)));
  }

  @Override
  public Identity findIdentity(String providerId, String remoteId) {
    return toIdentity(identityDAO.findByProviderAndRemoteId(providerId, remoteId));
  }

  @Override
  public Identity saveIdentity(Identity identity) {
    // Provider and remote id are set only when the row is created; copy never touches them, so
    // updates cannot change them.
    IdentityEntity entity = new IdentityEntity();
    entity.setProviderId(identity.getProviderId());
    entity.setRemoteId(identity.getRemoteId());
    copy(identity, entity);
    // The generated id is written onto the caller's identity, which is then returned itself rather
    // than a reloaded copy.
    identity.setId(String.valueOf(identityDAO.create(entity).getId()));
    return identity;
  }

  @Override
  public Identity updateIdentity(Identity identity) {
    // Only enabled, deleted and, when a profile is present, the properties of the loaded row are
    // overwritten.
    IdentityEntity entity = identityDAO.find(Long.valueOf(identity.getId()));
    copy(identity, entity);
    identityDAO.update(entity);
    return identity;
  }

  @Override
  public List<Identity> getSpaceMemberIdentitiesByProfileFilter(Space space,
                                                                ProfileFilter profileFilter,
                                                                SpaceMemberFilterListAccess.Type type,
                                                                long offset,
                                                                long limit) {
    // The member type maps to a membership status by constant name, so each Type needs a
    // same-named SpaceMembershipStatus or valueOf throws IllegalArgumentException; the profile
    // filter plays no part here.
    return identityDAO.getSpaceMembers(space.getSpaceId(), SpaceMembershipStatus.valueOf(type.name()), offset, limit)
                      .stream()
                      .map(RDBMSIdentityStorageImpl::toIdentity)
                      .toList();
  }

  private static void copy(Identity identity, IdentityEntity entity) {
    entity.setEnabled(identity.isEnable());
    entity.setDeleted(identity.isDeleted());
    // Without a profile the stored properties stay as they are.
    if (identity.getProfile() != null) {
      // Clearing first makes a property removed from the profile disappear from the row too.
      entity.getProperties().clear();
      identity.getProfile().getProperties().forEach((name, value) -> {
        // A list of two {"value": …} maps becomes one JSON array text; any other value goes
        // through String.valueOf, so a null value is stored as the text "null".
        String text = value instanceof Collection<?> values ? JSON_MAPPER.writeValueAsString(values) : String.valueOf(value);
        entity.getProperties().put(name, text);
      });
    }
  }

  private static Identity toIdentity(IdentityEntity entity) {
    if (entity == null) {
      return null;
    }
    Identity identity = new Identity(entity.getProviderId(), entity.getRemoteId());
    identity.setId(String.valueOf(entity.getId()));
    identity.setEnable(entity.isEnabled());
    identity.setDeleted(entity.isDeleted());
    Profile profile = new Profile(identity);
    for (Map.Entry<String, String> property : entity.getProperties().entrySet()) {
      profile.setProperty(property.getKey(), readValue(property.getValue()));
    }
    identity.setProfile(profile);
    return identity;
  }

  /**
   * @return the list that JSON array text stands for, else the text
   */
  private static Object readValue(String text) {
    // Only text starting with "[" is parsed as JSON; if parsing fails, the raw text is kept as the
    // value.
    if (text != null && text.startsWith("[")) {
      try {
        return JSON_MAPPER.readValue(text, List.class);
      } catch (JacksonException e) {
        return text;
      }
    }
    return text;
  }

  @Override
  public List<Identity> getIdentitiesByProfileFilter(String providerId, ProfileFilter profileFilter) {
    // A people directory's filter, the viewer's criteria and a guest restriction are known to the
    // profile index only: the search lists the matching users' profiles, by name
    if (profileFilter.getDirectoryFilter() != null || MapUtils.isNotEmpty(profileFilter.getProfileSettings())
        || profileFilter.getGuestIdentityId() != null) {
      // All matches come back in one page, whose limit is the count from offset 0; each result id
      // is reloaded through findIdentityById, and ids that no longer resolve are dropped.
      return profileSearchConnector.search(null, profileFilter, null, 0, profileSearchConnector.count(null, profileFilter, null))
                                   .stream()
                                   .map(this::findIdentityById)
                                   .filter(Objects::nonNull)
                                   .toList();
    }
    Identity viewer = profileFilter.getViewerIdentity();
    // Without a viewer, 0 is passed as the viewer id.
    return identityDAO.findByProfileFilter(providerId, profileFilter.getName(), profileFilter.isEnabled(), viewer == null ? 0 : Long.parseLong(viewer.getId()))
                      .stream()
                      .map(RDBMSIdentityStorageImpl::toIdentity)
                      .toList();
  }

  @Override
  public List<Identity> getIdentitiesForMentions(String providerId,
                                                 ProfileFilter profileFilter,
                                                 Relationship.Type excludedRelationship,
                                                 long offset,
                                                 long limit,
                                                 boolean forceLoadProfile) {
    // Ids are kept as strings so they compare directly with Identity.getId.
    Set<String> related = new HashSet<>();
    Identity viewer = profileFilter.getViewerIdentity();
    if (viewer != null) {
      long viewerId = Long.parseLong(viewer.getId());
      // Sent and received connections of the given type are both collected, so a connection in
      // either direction excludes that identity.
      connectionDAO.getSenderIds(viewerId, excludedRelationship, 0, 0).forEach(id -> related.add(String.valueOf(id)));
      connectionDAO.getReceiverIds(viewerId, excludedRelationship, 0, 0).forEach(id -> related.add(String.valueOf(id)));
    }
    // Paging happens in memory after the exclusion, so offset and limit count only the remaining
    // identities; for example, offset 10 and limit 5 return the 11th to 15th unconnected matches.
    return getIdentitiesByProfileFilter(providerId, profileFilter).stream()
                                                                  .filter(identity -> !related.contains(identity.getId()))
                                                                  .skip(offset)
                                                                  .limit(limit)
                                                                  .toList();
  }
}
