/*
 * Serves spaces from the space storage and puts membership, editing and moving rules on top of it.
 * Each membership operation becomes one MembershipChange, a set of statuses to add and a set to
 * remove, some of them guarded through requiring, and storage applies it for one user of one
 * space. Granting publisher, redactor or manager informs the registered lifecycle listeners only
 * when storage reports that the status was really added. Saving compares the extended properties
 * before and after the write and informs listeners of the changed keys. A move to another parent
 * is checked against committed parent rows, templates and the user's rights before anything is
 * written.
 */
package org.welvelix.social.core.space.impl;

import static io.melbetro.social.space.constant.SpaceMembershipStatus.INVITED;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.MANAGER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.MEMBER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.PENDING;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.PUBLISHER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.REDACTOR;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.model.MembershipChange;
import io.melbetro.social.space.model.MembershipChangeResult;
import io.melbetro.social.space.model.SpaceParentChange;
import io.melbetro.social.space.plugin.SpaceExtendedPropertiesLifeCycleEvent;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.service.SpaceExtendedPropertiesNotifier;
import io.melbetro.social.space.template.model.SpaceTemplate;
import io.melbetro.social.space.template.service.SpaceTemplateService;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.SpaceException;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.SpaceListAccess;
import org.welvelix.social.core.space.SpaceException.Code;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceLifeCycleEvent;
import org.welvelix.social.core.space.spi.SpaceLifeCycleListener;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.core.storage.SpaceStorageException;

@Service
public class SpaceServiceImpl implements SpaceService, SpaceExtendedPropertiesNotifier {

  private final SpaceStorage                 spaceStorage;

  private final SpaceTemplateStorage         spaceTemplateStorage;

  private final SpaceTemplateService         spaceTemplateService;

  private final UserACL                      userAcl;

  /**
   * Copy-on-write lets listeners register or unregister while a notification loop runs without a
   * ConcurrentModificationException; each loop sees a snapshot.
   */
  private final List<SpaceLifeCycleListener> listeners = new CopyOnWriteArrayList<>();

  public SpaceServiceImpl(SpaceStorage spaceStorage,
                          SpaceTemplateStorage spaceTemplateStorage,
                          SpaceTemplateService spaceTemplateService,
                          UserACL userAcl) {
    this.spaceStorage = spaceStorage;
    this.spaceTemplateStorage = spaceTemplateStorage;
    this.spaceTemplateService = spaceTemplateService;
    this.userAcl = userAcl;
  }

  @Override
  public Space getSpaceById(String spaceId) {
    // Long.parseLong throws NumberFormatException for a null or non-numeric id.
    return getSpaceById(Long.parseLong(spaceId));
  }

  @Override
  public Space getSpaceById(long spaceId) {
    return spaceStorage.getSpaceById(spaceId);
  }

  @Override
  public Space getSpaceByPrettyName(String prettyName) {
    return spaceStorage.getSpaceByPrettyName(prettyName);
  }

  @Override
  public Space getSpaceByGroupId(String groupId) {
    return spaceStorage.getSpaceByGroupId(groupId);
  }

  @Override
  public boolean canViewSpace(Space space, String username) {
    // A null space is never viewable. A public space short-circuits the membership checks, and the
    // administrator check, which needs two ACL calls, comes last.
    return space != null && (Space.PUBLIC.equals(space.getVisibility()) || isMember(space, username)
        || isManager(space, username) || isPlatformAdministrator(username));
  }

  @Override
  public boolean isMember(Space space, String username) {
    // ArrayUtils.contains returns false for a null members array, so a space without members
    // denies everyone.
    return ArrayUtils.contains(space.getMembers(), username);
  }

  @Override
  public boolean isManager(Space space, String username) {
    return ArrayUtils.contains(space.getManagers(), username);
  }

  @Override
  public boolean isPublisher(Space space, String username) {
    return ArrayUtils.contains(space.getPublishers(), username);
  }

  @Override
  public void addMember(Space space, String username) {
    // MEMBER is added while INVITED and PENDING are dropped in the same change, so an accepted
    // invitation or request leaves no leftover status.
    spaceStorage.changeMembership(space.getSpaceId(), username, MembershipChange.of(Set.of(MEMBER), Set.of(INVITED, PENDING)));
  }

  @Override
  public void addInvitedUser(Space space, String username) {
    MembershipChange invitation = MembershipChange.of(Set.of(INVITED), Set.of())
                                                  .requiring(Set.of(), Set.of(MEMBER), null);
    // Two changes are composed. The outer one adds MEMBER and drops PENDING, guarded on PENDING.
    // The invitation, which adds INVITED guarded against MEMBER, is passed as its third argument.
    spaceStorage.changeMembership(space.getSpaceId(),
                                  username,
                                  MembershipChange.of(Set.of(MEMBER), Set.of(PENDING))
                                                  .requiring(Set.of(PENDING), Set.of(), invitation));
  }

  @Override
  public void addPendingUser(Space space, String username) {
    spaceStorage.changeMembership(space.getSpaceId(),
                                  username,
                                  MembershipChange.of(Set.of(PENDING), Set.of()).requiring(Set.of(), Set.of(MEMBER), null));
  }

  @Override
  public void addPublisher(Space space, String username) {
    grant(space, username, PUBLISHER, SpaceLifeCycleListener::addPublisherUser);
  }

  @Override
  public void addRedactor(Space space, String username) {
    grant(space, username, REDACTOR, SpaceLifeCycleListener::addRedactorUser);
  }

  @Override
  public void removeMember(Space space, String username) {
    // Removes every status, including MANAGER, PUBLISHER and REDACTOR, not just MEMBER.
    spaceStorage.changeMembership(space.getSpaceId(),
                                  username,
                                  MembershipChange.of(Set.of(), EnumSet.allOf(SpaceMembershipStatus.class)));
  }

  @Override
  public void setManager(Space space, String username, boolean isManager) {
    if (isManager) {
      grant(space, username, MANAGER, SpaceLifeCycleListener::grantedLead);
    } else {
      // Revoking manager sends no listener event, unlike granting it through grant.
      spaceStorage.changeMembership(space.getSpaceId(), username, MembershipChange.of(Set.of(), Set.of(MANAGER)));
    }
  }

  @Override
  public void setIgnored(String spaceId, String username) {
    spaceStorage.ignoreSpace(spaceId, username);
  }

  @Override
  public Space updateSpace(Space space) {
    // No parent change is made, and the space's editor is the user reported to listeners for
    // changed extended properties.
    return save(space, null, space.getEditor());
  }

  @Override
  public Space updateSpace(Space space,
                           Long parentSpaceId,
                           List<Identity> identitiesToInvite,
                           String username) throws SpaceException {
    // The move is validated before anything is saved, so a SpaceException leaves the space
    // unchanged and sends no invitations. Invitations go out one by one afterwards, keyed by each
    // identity's remote id.
    Space saved = save(space, parentChange(space, parentSpaceId, username), username);
    if (identitiesToInvite != null) {
      identitiesToInvite.forEach(identity -> addInvitedUser(saved, identity.getRemoteId()));
    }
    return saved;
  }

  @Override
  public void checkSpaceParentChange(Space space, Long parentSpaceId, String username) throws SpaceException {
    // Runs the same checks as updateSpace but discards the resulting move; only the thrown
    // SpaceException matters.
    parentChange(space, parentSpaceId, username);
  }

  @Override
  public void registerSpaceLifeCycleListener(SpaceLifeCycleListener listener) {
    listeners.add(listener);
  }

  @Override
  public void unregisterSpaceLifeCycleListener(SpaceLifeCycleListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void extendedPropertiesUpdated(Space space, List<String> changedProperties, String username) {
    SpaceExtendedPropertiesLifeCycleEvent event = new SpaceExtendedPropertiesLifeCycleEvent(space, changedProperties);
    // A listener that throws stops the remaining listeners, and the exception reaches the caller.
    listeners.forEach(listener -> listener.extendedPropertiesUpdated(event));
  }

  /** Grants the status to a member or a manager, and tells the listeners when it was granted. */
  private void grant(Space space,
                     String username,
                     SpaceMembershipStatus status,
                     BiConsumer<SpaceLifeCycleListener, SpaceLifeCycleEvent> notification) {
    MembershipChangeResult result = spaceStorage.changeMembership(space.getSpaceId(),
                                                                  username,
                                                                  MembershipChange.of(Set.of(status), Set.of())
                                                                                  .requiring(Set.of(MEMBER), Set.of(), null));
    // Nothing is sent when the user already held the status or the MEMBER requirement kept storage
    // from adding it. The event carries the space read again, so listeners see the new status.
    if (result.added().contains(status)) {
      SpaceLifeCycleEvent event = new SpaceLifeCycleEvent(getSpaceById(space.getSpaceId()));
      listeners.forEach(listener -> notification.accept(listener, event));
    }
  }

  /**
   * Saves the space, moving it when a change is given, then tells the listeners which extended
   * properties other than the security settings changed.
   */
  private Space save(Space space, SpaceParentChange parentChange, String username) {
    Map<String, String> previous;
    try {
      // Read before the write so the comparison has the prior stored values. A space that is not
      // found is rethrown as a failure to save.
      previous = spaceStorage.getSpaceExtendedProperties(space.getSpaceId());
    } catch (ObjectNotFoundException e) {
      throw new SpaceStorageException(SpaceStorageException.Type.FAILED_TO_SAVE_SPACE, e.getMessage(), e);
    }
    Space saved = parentChange == null ? spaceStorage.saveSpace(space, false) : spaceStorage.saveSpace(space, parentChange);
    Map<String, String> stored = saved.getExtendedProperties();
    Set<String> keys = new HashSet<>(previous.keySet());
    keys.addAll(stored.keySet());
    keys.removeAll(SpaceSecuritySettings.KEYS);
    // The key union minus the security keys; a key present on one side only counts as changed. For
    // example, previous {a=1, b=2} and stored {a=1, c=3} give [b, c], sorted.
    List<String> changed = keys.stream().filter(key -> !Objects.equals(previous.get(key), stored.get(key))).sorted().toList();
    if (!changed.isEmpty()) {
      // The event gets a freshly read space rather than the saved instance.
      extendedPropertiesUpdated(getSpaceById(saved.getSpaceId()), changed, username);
    }
    return saved;
  }

  /**
   * Decides a move on the committed rows: null or 0 is no move, -1 a detach. Attaching needs a parent
   * that is neither the space nor one of its stored descendants and whose template takes the
   * space's template, and a user who is a member or manager of the parent, a platform administrator
   * or an administrator of the parent's template. Only a space whose template is no template's
   * subspace template may be detached.
   *
   * @return the move, null when there is none
   */
  private SpaceParentChange parentChange(Space space, Long parentSpaceId, String username) throws SpaceException {
    if (parentSpaceId == null || parentSpaceId == 0) {
      return null;
    }
    long spaceId = space.getSpaceId();
    // The committed parent is read before the branches so both detach and attach record where the
    // space moves from.
    long readParentSpaceId = spaceStorage.getCommittedParentSpaceId(spaceId);
    // Any negative id detaches, not only -1.
    if (parentSpaceId < 0) {
      if (isSubspaceTemplate(space.getTemplateId())) {
        throw new SpaceException(Code.SUBSPACES_PARENT_REQUIRED);
      }
      return new SpaceParentChange(readParentSpaceId, 0);
    }
    Space parent = getSpaceById(parentSpaceId.longValue());
    // A missing parent, a parent inside the space's own subtree and a template mismatch all give
    // the same code.
    if (parent == null || isStoredAncestorOrSelf(spaceId, parentSpaceId)
        || !allowsSubspaceTemplate(parent.getTemplateId(), space.getTemplateId())) {
      throw new SpaceException(Code.SUBSPACES_INVALID_PARENT);
    }
    // Passes only for a user who holds neither MEMBER nor MANAGER in the parent, is not a platform
    // administrator and does not administer the parent's template.
    if (Collections.disjoint(spaceStorage.getMemberStatuses(parentSpaceId, username), EnumSet.of(MEMBER, MANAGER))
        && !isPlatformAdministrator(username) && !spaceTemplateService.isTemplateAdministrator(parent.getTemplateId(), username)) {
      throw new SpaceException(Code.SUBSPACES_PERMISSIONS);
    }
    return new SpaceParentChange(readParentSpaceId, parentSpaceId);
  }

  /**
   * Whether the space is the parent or one of its stored ancestors; the walk up the stored parents
   * ends at the root or on a stored cycle.
   */
  private boolean isStoredAncestorOrSelf(long spaceId, long parentSpaceId) {
    Set<Long> walked = new HashSet<>();
    // The walk climbs from the requested parent through committed parents until 0, and walked.add
    // stops it on a stored cycle. For example, with space 5 and requested parent 9 stored under 7,
    // which is stored under 5, the walk reaches 5 and the move is refused. Asking for the space
    // itself as parent matches on the first step.
    for (long id = parentSpaceId; id != 0 && walked.add(id); id = spaceStorage.getCommittedParentSpaceId(id)) {
      if (id == spaceId) {
        return true;
      }
    }
    return false;
  }

  private boolean allowsSubspaceTemplate(long parentTemplateId, long templateId) {
    SpaceTemplate parentTemplate = spaceTemplateStorage.getSpaceTemplate(parentTemplateId);
    // An unknown parent template counts as not allowing the subspace, so the parent is rejected as
    // invalid.
    return parentTemplate != null && listsTemplate(parentTemplate, templateId);
  }

  private boolean isSubspaceTemplate(long templateId) {
    // Loads every template, unpaged, on each detach check.
    return spaceTemplateStorage.getSpaceTemplates(Pageable.unpaged()).stream().anyMatch(template -> listsTemplate(template, templateId));
  }

  /** Entries of the allowed subspace templates read "id:0". */
  private static boolean listsTemplate(SpaceTemplate template, long templateId) {
    // Only the part before the colon is compared with the id; for example, "12:0" lists template
    // 12, and an entry without a colon is compared whole.
    return template.getAllowedSubspaceTemplates() != null
        && template.getAllowedSubspaceTemplates()
                   .stream()
                   .anyMatch(entry -> StringUtils.substringBefore(entry, ":").equals(String.valueOf(templateId)));
  }

  private boolean isPlatformAdministrator(String username) {
    return userAcl.isAdministrator(userAcl.getUserIdentity(username));
  }

  @Override
  public ListAccess<Space> getMemberSpacesByFilter(String username, SpaceFilter spaceFilter) {
    // Only spaces where the user holds MEMBER are listed. A blank search text keeps them all,
    // since SpaceListAccess does no filtering then.
    return new SpaceListAccess(spaceStorage.getSpacesOfUser(username, MEMBER), spaceFilter.getSpaceNameSearchCondition());
  }

  @Override
  public boolean canRedactOnSpace(Space space, String username) {
    // && binds tighter than ||, so a manager may always redact. A member may redact only when the
    // space lists no redactors or lists this user; with an empty redactors array every member may
    // redact.
    return isManager(space, username) || isMember(space, username)
        && (ArrayUtils.isEmpty(space.getRedactors()) || ArrayUtils.contains(space.getRedactors(), username));
  }
}
