package org.welvelix.social.core.jpa.storage;

import static io.melbetro.social.space.constant.SpaceMembershipStatus.INVITED;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.IGNORED;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.MANAGER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.MEMBER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.PENDING;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.PUBLISHER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.REDACTOR;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.model.MembershipChange;
import io.melbetro.social.space.model.MembershipChangeResult;
import io.melbetro.social.space.model.SpaceParentChange;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.security.model.SpaceSettingsChange;
import io.melbetro.social.space.security.model.SpaceSettingsChangeResult;

import java.time.Instant;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.PessimisticLockException;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceExternalInvitationDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.SpaceStorageException;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.metadata.favorite.FavoriteService;
import org.welvelix.web.security.security.RemindPasswordTokenService;

/**
 * Spaces in the database. Reads map the rows as committed; each write of an existing space first
 * locks its row, and a lock not granted is a {@link SpaceStorageException.Type#CONCURRENT_UPDATE}
 * with nothing written. Saving a space never writes its memberships, its parent nor, unless it is
 * new, its security settings: the space may be an old copy.
 */
public class SpaceStorage {

  private static final Set<SpaceMembershipStatus> MEMBER_OR_MANAGER = EnumSet.of(MEMBER, MANAGER);

  protected final SpaceDAO                        spaceDAO;

  protected final SpaceMemberDAO                  spaceMemberDAO;

  /**
   * The identity storage, activities, external invitations, favorites and password tokens take part
   * in operations on spaces that nothing here calls.
   */
  public SpaceStorage(SpaceDAO spaceDAO,
                      SpaceMemberDAO spaceMemberDAO,
                      IdentityStorage identityStorage,
                      IdentityDAO identityDAO,
                      ActivityDAO activityDAO,
                      SpaceExternalInvitationDAO spaceExternalInvitationDAO,
                      FavoriteService favoriteService,
                      RemindPasswordTokenService remindPasswordTokenService) {
    this.spaceDAO = spaceDAO;
    this.spaceMemberDAO = spaceMemberDAO;
  }

  /**
   * @return the space, null if none
   */
  public Space getSpaceById(long spaceId) {
    return toSpace(spaceDAO.findCommitted(spaceId));
  }

  /**
   * @return the space, null if none
   */
  public Space getSpaceByPrettyName(String prettyName) {
    Long spaceId = spaceDAO.findIdByPrettyName(prettyName);
    return spaceId == null ? null : getSpaceById(spaceId);
  }

  /**
   * @return the space, null if none
   */
  public Space getSpaceByGroupId(String groupId) {
    Long spaceId = spaceDAO.findIdByGroupId(groupId);
    return spaceId == null ? null : getSpaceById(spaceId);
  }

  /**
   * @return the spaces created last, the latest first
   */
  public List<Space> getLastSpaces(int limit) {
    return spaceDAO.getLastSpaces(limit).stream().map(this::getSpaceById).filter(Objects::nonNull).toList();
  }

  /**
   * Creates a root space with its memberships, or saves an existing one.
   */
  public Space saveSpace(Space space, boolean isNew) {
    return isNew ? createSpace(space, null) : toSpace(write(space.getSpaceId(), entity -> copyFields(space, entity, false)));
  }

  /**
   * Creates the space under the parent, or saves it and moves it there; null or 0 places it at the
   * root.
   *
   * @throws SpaceStorageException of type FAILED_TO_SAVE_SPACE when the parent does not exist
   */
  public Space saveSpace(Space space, Long parentSpaceId, boolean isNew) {
    if (isNew) {
      return createSpace(space, parentSpaceId);
    }
    return toSpace(write(space.getSpaceId(), entity -> {
      copyFields(space, entity, false);
      setParent(entity, parentSpaceId == null ? 0 : parentSpaceId);
      return entity;
    }));
  }

  /**
   * Saves the space and moves it, unless its parent is no longer the one read when the move was
   * decided. The ancestors of the new parent are locked in turn, from the parent up.
   *
   * @throws SpaceStorageException of type CONCURRENT_UPDATE when the stored parent changed, or
   *           the new parent is now the space or one of its descendants; FAILED_TO_SAVE_SPACE when
   *           the new parent does not exist
   */
  public Space saveSpace(Space space, SpaceParentChange parentChange) {
    return toSpace(write(space.getSpaceId(), entity -> {
      long storedParentSpaceId = entity.getParentSpaceId() == null ? 0 : entity.getParentSpaceId();
      if (storedParentSpaceId != parentChange.readParentSpaceId()) {
        throw new SpaceStorageException(SpaceStorageException.Type.CONCURRENT_UPDATE,
                                        "The parent of space " + entity.getId() + " changed meanwhile",
                                        null);
      }
      copyFields(space, entity, false);
      setParent(entity, parentChange.parentSpaceId());
      return entity;
    }));
  }

  /** Saves the space with its new pretty name, display name and url. */
  public Space renameSpace(Space space) {
    return toSpace(write(space.getSpaceId(), entity -> {
      copyFields(space, entity, false);
      entity.setPrettyName(space.getPrettyName());
      entity.setUrl(space.getUrl());
      return entity;
    }));
  }

  /**
   * Merges the change into the extended properties; a null value removes a property.
   *
   * @return the extended properties before and after the change
   */
  public SpaceSettingsChangeResult applySettingsChange(long spaceId, SpaceSettingsChange change) {
    return write(spaceId, entity -> {
      Map<String, String> previous = new HashMap<>(entity.getExtendedProperties());
      Map<String, String> stored = new HashMap<>(previous);
      change.extendedProperties().forEach((key, value) -> {
        if (value == null) {
          stored.remove(key);
        } else {
          stored.put(key, value);
        }
      });
      entity.setExtendedProperties(stored);
      return new SpaceSettingsChangeResult(previous, stored);
    });
  }

  /**
   * Applies the change, or the first of its alternatives that the user's statuses accept, to the
   * user's rows. A manager is counted as a member. The managers holding no member row first get
   * one.
   *
   * @return the statuses added and removed
   */
  public MembershipChangeResult changeMembership(long spaceId, String username, MembershipChange change) {
    return write(spaceId, entity -> {
      addMissingMemberRows(entity);
      Set<SpaceMembershipStatus> held = heldStatuses(spaceId, username);
      MembershipChange accepted = change;
      while (accepted != null && !accepted.accepts(held)) {
        accepted = accepted.otherwise();
      }
      Set<SpaceMembershipStatus> added = EnumSet.noneOf(SpaceMembershipStatus.class);
      Set<SpaceMembershipStatus> removed = EnumSet.noneOf(SpaceMembershipStatus.class);
      if (accepted != null) {
        accepted.add().stream().filter(status -> !held.contains(status)).forEach(added::add);
        accepted.remove().stream().filter(held::contains).forEach(removed::add);
        added.forEach(status -> addRow(entity, username, status));
        removed.forEach(status -> removeRow(entity, username, status));
      }
      return new MembershipChangeResult(added, removed);
    });
  }

  /**
   * Toggles whether a user who is not a member ignores the space; ignoring it drops the
   * invitation.
   */
  public void ignoreSpace(String spaceId, String username) {
    long id = Long.parseLong(spaceId);
    write(id, entity -> {
      addMissingMemberRows(entity);
      Set<SpaceMembershipStatus> held = heldStatuses(id, username);
      if (held.contains(MEMBER)) {
        return null;
      }
      if (held.contains(IGNORED)) {
        removeRow(entity, username, IGNORED);
      } else {
        addRow(entity, username, IGNORED);
        removeRow(entity, username, INVITED);
      }
      return null;
    });
  }

  /**
   * @return the statuses of the user's committed rows, as they are
   */
  public Set<SpaceMembershipStatus> getMemberStatuses(long spaceId, String username) {
    return spaceMemberDAO.getStatuses(spaceId, username);
  }

  /**
   * @return the given users holding a member or manager row, whose user identity is enabled and
   *         not deleted
   */
  public Set<String> getMembersAmong(long spaceId, Collection<String> usernames) {
    return spaceMemberDAO.getMembersAmong(spaceId, usernames, MEMBER_OR_MANAGER);
  }

  /**
   * @return the committed extended properties
   */
  public Map<String, String> getSpaceExtendedProperties(long spaceId) throws ObjectNotFoundException {
    SpaceEntity entity = spaceDAO.findCommitted(spaceId);
    if (entity == null) {
      throw new ObjectNotFoundException("Space with id " + spaceId + " doesn't exist");
    }
    return new HashMap<>(entity.getExtendedProperties());
  }

  /**
   * @return the committed parent, 0 for a root space
   */
  public long getCommittedParentSpaceId(long spaceId) {
    Long parentSpaceId = spaceDAO.getParentSpaceId(spaceId);
    return parentSpaceId == null ? 0 : parentSpaceId;
  }

  /**
   * @return the spaces where the user holds that status
   */
  public List<Space> getSpacesOfUser(String username, SpaceMembershipStatus status) {
    return spaceMemberDAO.getSpaceIdsByMember(username, status).stream().map(this::getSpaceById).filter(Objects::nonNull).toList();
  }

  /**
   * Maps a row, with its memberships, to a space.
   */
  protected static Space toSpace(SpaceEntity entity) {
    if (entity == null) {
      return null;
    }
    Space space = new Space();
    space.setId(entity.getId());
    space.setPrettyName(entity.getPrettyName());
    space.setDisplayName(entity.getDisplayName());
    space.setDescription(entity.getDescription());
    space.setGroupId(entity.getGroupId());
    space.setUrl(entity.getUrl());
    space.setRegistration(entity.getRegistration());
    space.setVisibility(entity.getVisibility());
    space.setPublicSiteVisibility(entity.getPublicSiteVisibility());
    space.setTemplateId(entity.getTemplateId());
    space.setParentSpaceId(entity.getParentSpaceId());
    space.setCreatedTime(entity.getCreatedDate() == null ? 0 : entity.getCreatedDate().toEpochMilli());
    space.setAvatarLastUpdated(entity.getAvatarLastUpdated());
    space.setExtendedProperties(new HashMap<>(entity.getExtendedProperties()));
    space.setManagers(users(entity, MANAGER));
    space.setMembers(users(entity, MEMBER));
    space.setRedactors(users(entity, REDACTOR));
    space.setPublishers(users(entity, PUBLISHER));
    space.setInvitedUsers(users(entity, INVITED));
    space.setPendingUsers(users(entity, PENDING));
    return space;
  }

  private Space createSpace(Space space, Long parentSpaceId) {
    SpaceEntity created = transaction(() -> {
      SpaceEntity entity = new SpaceEntity();
      entity.setPrettyName(space.getPrettyName());
      entity.setGroupId(space.getGroupId());
      entity.setUrl(space.getUrl());
      entity.setCreatedDate(Instant.now());
      copyFields(space, entity, true);
      if (parentSpaceId != null && parentSpaceId > 0) {
        setParent(entity, parentSpaceId);
      }
      addRows(entity, space.getManagers(), MANAGER);
      addRows(entity, space.getMembers(), MEMBER);
      addRows(entity, space.getRedactors(), REDACTOR);
      addRows(entity, space.getPublishers(), PUBLISHER);
      addRows(entity, space.getInvitedUsers(), INVITED);
      addRows(entity, space.getPendingUsers(), PENDING);
      return spaceDAO.create(entity);
    });
    return toSpace(created);
  }

  /**
   * Copies the fields that a save writes. The security settings of an existing space keep their
   * stored values; its other extended properties are those of the space.
   */
  private static SpaceEntity copyFields(Space space, SpaceEntity entity, boolean isNew) {
    entity.setDisplayName(space.getDisplayName());
    entity.setDescription(space.getDescription());
    entity.setRegistration(space.getRegistration());
    entity.setVisibility(space.getVisibility());
    entity.setPublicSiteVisibility(space.getPublicSiteVisibility());
    entity.setTemplateId(space.getTemplateId());
    entity.setAvatarLastUpdated(space.getAvatarLastUpdated());
    Map<String, String> properties = new HashMap<>();
    if (space.getExtendedProperties() != null) {
      properties.putAll(space.getExtendedProperties());
    }
    if (!isNew) {
      for (String key : SpaceSecuritySettings.KEYS) {
        properties.remove(key);
        if (entity.getExtendedProperties().containsKey(key)) {
          properties.put(key, entity.getExtendedProperties().get(key));
        }
      }
    }
    entity.setExtendedProperties(properties);
    return entity;
  }

  /**
   * Places the space under the parent (0: at the root), locking the parent and its ancestors in
   * turn. The walk ends at the root or on an ancestor met twice (a stored cycle).
   */
  private void setParent(SpaceEntity entity, long parentSpaceId) {
    Set<Long> walked = new HashSet<>();
    for (Long ancestorId = parentSpaceId; ancestorId != 0 && walked.add(ancestorId);) {
      if (ancestorId.equals(entity.getId())) {
        throw new SpaceStorageException(SpaceStorageException.Type.CONCURRENT_UPDATE,
                                        "Space " + parentSpaceId + " is now space " + entity.getId() + " or one of its descendants",
                                        null);
      }
      Long nextId = spaceDAO.findParentSpaceIdForUpdate(ancestorId);
      if (nextId == null) {
        throw new SpaceStorageException(SpaceStorageException.Type.FAILED_TO_SAVE_SPACE,
                                        "Space " + ancestorId + " doesn't exist",
                                        null);
      }
      ancestorId = nextId;
    }
    entity.setParentSpaceId(parentSpaceId == 0 ? null : parentSpaceId);
  }

  /** Gives a member row to each manager holding none. */
  private void addMissingMemberRows(SpaceEntity entity) {
    List<String> members = spaceMemberDAO.getSpaceMembers(entity.getId(), MEMBER);
    for (String manager : spaceMemberDAO.getSpaceMembers(entity.getId(), MANAGER)) {
      if (!members.contains(manager)) {
        addRow(entity, manager, MEMBER);
      }
    }
  }

  private Set<SpaceMembershipStatus> heldStatuses(long spaceId, String username) {
    Set<SpaceMembershipStatus> held = getMemberStatuses(spaceId, username);
    if (held.contains(MANAGER)) {
      held.add(MEMBER);
    }
    return held;
  }

  private static void addRows(SpaceEntity entity, String[] usernames, SpaceMembershipStatus status) {
    if (usernames != null) {
      for (String username : new LinkedHashSet<>(List.of(usernames))) {
        entity.getMembers().add(new SpaceMemberEntity(entity, username, status, Instant.now()));
      }
    }
  }

  private void addRow(SpaceEntity entity, String username, SpaceMembershipStatus status) {
    SpaceMemberEntity row = new SpaceMemberEntity(entity, username, status, Instant.now());
    entity.getMembers().add(row);
    spaceMemberDAO.create(row);
  }

  /** Removes the row from the space's rows too, so that no cascade brings it back. */
  private void removeRow(SpaceEntity entity, String username, SpaceMembershipStatus status) {
    SpaceMemberEntity row = spaceMemberDAO.getSpaceMemberShip(username, entity.getId(), status);
    if (row != null) {
      entity.getMembers().remove(row);
      spaceMemberDAO.delete(row);
    }
  }

  private static String[] users(SpaceEntity entity, SpaceMembershipStatus status) {
    return entity.getMembers()
                 .stream()
                 .filter(member -> member.getStatus() == status)
                 .map(SpaceMemberEntity::getUserId)
                 .distinct()
                 .toArray(String[]::new);
  }

  /**
   * Runs the change on the locked row of the space, in a transaction.
   */
  private <T> T write(long spaceId, Function<SpaceEntity, T> change) {
    return transaction(() -> {
      SpaceEntity entity = spaceDAO.findForUpdate(spaceId);
      if (entity == null) {
        throw new SpaceStorageException(SpaceStorageException.Type.FAILED_TO_SAVE_SPACE,
                                        "Space " + spaceId + " doesn't exist",
                                        null);
      }
      return change.apply(entity);
    });
  }

  private static <T> T transaction(Supplier<T> work) {
    try {
      return ExoContainerContext.getService(EntityManagerService.class).inTransaction(work);
    } catch (PersistenceException e) {
      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        if (cause instanceof LockTimeoutException || cause instanceof PessimisticLockException) {
          throw new SpaceStorageException(SpaceStorageException.Type.CONCURRENT_UPDATE, "Space locked by another change", e);
        }
      }
      throw e;
    }
  }
}
