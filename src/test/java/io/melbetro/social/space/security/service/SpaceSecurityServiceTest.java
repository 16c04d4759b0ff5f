/*
 * Tests SpaceSecurityService against the committed database state, as opposed to the cached Space
 * that SpaceStorage returns. Helper methods write or delete membership rows and extended
 * properties straight through the DAOs. They clear the entity manager first and restart the
 * transaction afterwards, so the service reads committed rows while the cached space stays behind.
 * A typical test builds a space with createSpace, turns the access gate on as ADMIN through
 * limitAccessManagement, and then checks canManageDocumentsAccess, canManageSpace, updateSettings,
 * getSettings or getCommittedMembers. Tests that capture extended-properties events register a
 * SpaceLifeCycleListener and unregister it in a finally block.
 */
package io.melbetro.social.space.security.service;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.plugin.SpaceExtendedPropertiesLifeCycleEvent;
import io.melbetro.social.space.security.exception.SpaceSecurityRefusedException;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.SpaceUtils;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceLifeCycleListener;
import org.junit.Assert;

/**
 * JPA tests for {@link SpaceSecurityService}: the committed settings and
 * committed-membership checks.
 */
public class SpaceSecurityServiceTest extends AbstractCoreTest {

  private static final String USER           = "mary";

  /**
   * Every space built by createSpace lists this user as manager and member, and its group is
   * created with this user.
   */
  private static final String MANAGER        = "demo";

  /**
   * The tests rely on this user being accepted as platform administrator without any membership
   * row in the space.
   */
  private static final String ADMIN          = "root";

  private SpaceSecurityService spaceSecurityService;

  private SpaceStorage         spaceStorage;

  /**
   * Used together with spaceMemberDAO only by the helpers that change rows while bypassing the
   * services.
   */
  private SpaceDAO             spaceDAO;

  private SpaceMemberDAO       spaceMemberDAO;

  /**
   * Its entity manager is cleared before each direct write, so that a find loads the current row
   * and not an entity already held in memory.
   */
  private EntityManagerService entityManagerService;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    spaceSecurityService = getService(SpaceSecurityService.class);
    spaceStorage = getService(SpaceStorage.class);
    spaceDAO = getService(SpaceDAO.class);
    spaceMemberDAO = getService(SpaceMemberDAO.class);
    entityManagerService = getService(EntityManagerService.class);

    createIdentity(ADMIN);
    createIdentity("john");
    createIdentity(USER);
    createIdentity(MANAGER);
  }

  /**
   * A row written bypassing the service is not seen through the cached space,
   * while {@code getSettings} reads through to the committed row.
   */
  public void testGetSettingsReadsTheCommittedRow() throws Exception {
    // No extra managers are given, so only MANAGER holds rows in this space.
    Space space = createSpace(new String[] {});

    assertFalse(spaceSecurityService.getDisplaySettings(cachedSpace(space)).isKeepDocumentsInsideOn());

    // Replaces the whole extended-properties map on the entity through the DAO, so nothing
    // refreshes the space that SpaceStorage serves.
    writeExtendedProperties(space, Map.of("melbetro.documents.keepInsideSpace", "true"));

    // The cached space has not caught up with the row written directly.
    assertFalse(spaceSecurityService.getDisplaySettings(cachedSpace(space)).isKeepDocumentsInsideOn());
    // `getSettings`, by contrast, reads through to the committed row.
    assertTrue(spaceSecurityService.getSettings(space.getSpaceId()).isKeepDocumentsInsideOn());
  }

  public void testGetSettingsDefaults() throws Exception {
    Space space = createSpace(new String[] {});
    // Stores a null map rather than an empty one, so all three defaults must come from keys that
    // are absent.
    writeExtendedProperties(space, null);

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());

    assertEquals(Boolean.FALSE, settings.getLimitAccessManagement());
    assertEquals(Boolean.FALSE, settings.getKeepDocumentsInside());
    // External members are the one setting that defaults to allowed; the other two default to off.
    assertEquals(Boolean.TRUE, settings.getExternalMembersAllowed());
  }

  public void testGetSettingsOfUnknownSpace() {
    // No space carries this id, and getSettings throws instead of returning defaults.
    Assert.assertThrows(ObjectNotFoundException.class, () -> spaceSecurityService.getSettings(Long.MAX_VALUE));
  }

  /**
   * With the gate off, the check allows even a user not in the space.
   */
  public void testLimitAccessManagementOffAllowsAnyone() throws Exception {
    // The gate is never turned on here, so the check passes for USER even though USER holds no row
    // in the space.
    Space space = createSpace(new String[] {});
    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());

    assertTrue(spaceSecurityService.canManageDocumentsAccess(space, settings, USER));
  }

  /**
   * A manager whose {@code manager} row was removed directly in database still
   * looks like a manager in the cached space, but must be refused once the gate
   * is on.
   */
  public void testRefusesAManagerWhoseManagerRowIsDeleted() throws Exception {
    // USER is passed as an extra manager, so createSpace gives USER both a manager row and a
    // member row.
    Space space = createSpace(new String[] { USER });
    limitAccessManagement(space);

    // Captured before the row is deleted and reused in the checks below, which shows that the
    // checks do not trust what this object says.
    Space cachedSpace = cachedSpace(space);
    assertTrue(spaceService.isManager(cachedSpace, USER));

    // The row goes, the cached manager status stays.
    deleteRow(space, USER, SpaceMembershipStatus.MANAGER);
    // A fresh read through SpaceStorage still reports the manager, so the DAO delete is invisible
    // to the cache.
    assertTrue(spaceService.isManager(cachedSpace(space), USER));

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    // Read from the committed state, the row has gone.
    assertFalse(spaceSecurityService.canManageDocumentsAccess(cachedSpace, settings, USER));

    // Nor may he manage the space or change the settings.
    assertFalse(spaceSecurityService.canManageSpace(cachedSpace, USER));
    // The whole update is refused, with the message code checked on the next line, and the
    // assertion after that shows nothing was stored.
    SpaceSecurityRefusedException exception = Assert.assertThrows(SpaceSecurityRefusedException.class,
                                                                  () -> spaceSecurityService.updateSettings(space.getSpaceId(),
                                                                                                       keepDocumentsInside(true),
                                                                                                       USER));
    assertEquals("space.security.notAllowed", exception.getMessageCode());
    assertFalse(spaceSecurityService.getSettings(space.getSpaceId()).isKeepDocumentsInsideOn());
  }

  /**
   * The mirror image: rows inserted directly in database grant access although
   * the cached space does not list the user.
   */
  public void testAllowsAManagerWhoseRowsAreInserted() throws Exception {
    Space space = createSpace(new String[] {});
    limitAccessManagement(space);

    Space cachedSpace = cachedSpace(space);
    // The space has only MANAGER's rows at this point.
    assertFalse(spaceService.isMember(cachedSpace, USER));

    insertRow(space, USER, SpaceMembershipStatus.MANAGER);
    insertRow(space, USER, SpaceMembershipStatus.MEMBER);
    // Even after the inserts, the cached space does not list USER.
    assertFalse(spaceService.isMember(cachedSpace(space), USER));

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    // The stale cachedSpace captured before the inserts is passed in, so the true result can only
    // come from the committed rows.
    assertTrue(spaceSecurityService.canManageDocumentsAccess(cachedSpace, settings, USER));
    // updateSettings returns the settings as stored, so the new value can be asserted straight on
    // the result.
    assertTrue(spaceSecurityService.updateSettings(space.getSpaceId(), keepDocumentsInside(true), USER)
                                   .isKeepDocumentsInsideOn());
  }

  public void testAllowsAPublisherWhoseRowIsInserted() throws Exception {
    Space space = createSpace(new String[] {});
    limitAccessManagement(space);

    Space cachedSpace = cachedSpace(space);
    assertFalse(spaceService.isPublisher(cachedSpace, USER));

    insertRow(space, USER, SpaceMembershipStatus.MEMBER);
    // A member row together with a publisher row passes the gate, just as a manager row does.
    insertRow(space, USER, SpaceMembershipStatus.PUBLISHER);

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    assertTrue(spaceSecurityService.canManageDocumentsAccess(cachedSpace(space), settings, USER));
  }

  public void testRefusesAPublisherWhosePublisherRowIsDeleted() throws Exception {
    Space space = createSpace(new String[] {});
    // Added through the service, so that the cached space knows the publisher.
    spaceService.addMember(space, USER);
    // The space is read again so that addPublisher works on the copy that already holds the member
    // added above.
    spaceService.addPublisher(spaceService.getSpaceById(space.getId()), USER);
    // Commits the membership before the gate is turned on, so the cached space built next lists
    // USER as publisher.
    restartTransaction();
    limitAccessManagement(space);

    Space cachedSpace = cachedSpace(space);
    assertTrue(spaceService.isPublisher(cachedSpace, USER));

    deleteRow(space, USER, SpaceMembershipStatus.PUBLISHER);
    assertTrue(spaceService.isPublisher(cachedSpace(space), USER));

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    // The stale cachedSpace still lists USER as publisher, but the committed rows no longer do,
    // and access is refused.
    assertFalse(spaceSecurityService.canManageDocumentsAccess(cachedSpace, settings, USER));
  }

  /**
   * A {@code manager} row without a {@code member} row is enough for the gate.
   */
  public void testAllowsAUserHoldingOnlyAManagerRow() throws Exception {
    Space space = createSpace(new String[] {});
    limitAccessManagement(space);

    insertRow(space, USER, SpaceMembershipStatus.MANAGER);

    // The statuses come from the committed rows, so this user has exactly one, MANAGER, and no
    // MEMBER.
    assertEquals(Set.of(SpaceMembershipStatus.MANAGER), spaceSecurityService.getMemberStatuses(space.getSpaceId(), USER));

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    assertTrue(spaceSecurityService.canManageDocumentsAccess(cachedSpace(space), settings, USER));
    assertTrue(spaceSecurityService.updateSettings(space.getSpaceId(), keepDocumentsInside(true), USER)
                                   .isKeepDocumentsInsideOn());
  }

  public void testRefusesAMemberAndAllowsAPlatformAdministrator() throws Exception {
    Space space = createSpace(new String[] {});
    limitAccessManagement(space);

    insertRow(space, USER, SpaceMembershipStatus.MEMBER);
    // Member and redactor rows together are still not enough to pass the gate.
    insertRow(space, USER, SpaceMembershipStatus.REDACTOR);

    SpaceSecuritySettings settings = spaceSecurityService.getSettings(space.getSpaceId());
    assertFalse(spaceSecurityService.canManageDocumentsAccess(cachedSpace(space), settings, USER));

    // A platform administrator is allowed without any membership row.
    assertTrue(spaceSecurityService.canManageDocumentsAccess(cachedSpace(space), settings, ADMIN));
  }

  /**
   * Changing the external-members setting is refused to a space manager and
   * allowed to a platform administrator; a refused update stores nothing.
   */
  public void testExternalMembersSettingNeedsAPlatformAdministrator() throws Exception {
    Space space = createSpace(new String[] {});
    // Argument order, as the other calls in this class use it: limit access management, keep
    // documents inside, external members allowed. Null leaves a setting unchanged.
    SpaceSecuritySettings changes = new SpaceSecuritySettings(true, null, false);

    // MANAGER manages this space, yet the update is refused because it touches the
    // external-members setting.
    Assert.assertThrows(SpaceSecurityRefusedException.class,
                        () -> spaceSecurityService.updateSettings(space.getSpaceId(), changes, MANAGER));
    SpaceSecuritySettings stored = spaceSecurityService.getSettings(space.getSpaceId());
    // The limit-access part of the same refused update was not stored either, so a refusal is all
    // or nothing.
    assertFalse(stored.isLimitAccessManagementOn());
    assertTrue(stored.getExternalMembersAllowed());

    stored = spaceSecurityService.updateSettings(space.getSpaceId(), changes, ADMIN);
    assertTrue(stored.isLimitAccessManagementOn());
    assertFalse(stored.getExternalMembersAllowed());
  }

  /**
   * An update reports the changed key once; repeating the same change reports
   * nothing.
   */
  public void testUpdateSettingsReportsTheStoredChange() throws Exception {
    Space space = createSpace(new String[] {});
    List<SpaceExtendedPropertiesLifeCycleEvent> events = new ArrayList<>();
    // Collects every extended-properties event fired while this listener is registered.
    SpaceLifeCycleListener listener = new SpaceLifeCycleListener() {
      @Override
      public void extendedPropertiesUpdated(SpaceExtendedPropertiesLifeCycleEvent event) {
        events.add(event);
      }
    };
    spaceService.registerSpaceLifeCycleListener(listener);
    try {
      spaceSecurityService.updateSettings(space.getSpaceId(), keepDocumentsInside(true), MANAGER);
      assertEquals(1, events.size());
      // Only the changed key is reported; the null settings passed by keepDocumentsInside produce
      // no keys.
      assertEquals(List.of("melbetro.documents.keepInsideSpace"), events.get(0).getChangedProperties());
      // The space carried by the event already holds the new value.
      assertTrue(spaceSecurityService.getDisplaySettings(events.get(0).getSpace()).isKeepDocumentsInsideOn());

      // A repeated identical change reports nothing to anyone.
      events.clear();
      spaceSecurityService.updateSettings(space.getSpaceId(), keepDocumentsInside(true), MANAGER);
      assertTrue(events.isEmpty());
    } finally {
      // Unregistered even when an assertion fails, so the listener does not leak into later tests.
      spaceService.unregisterSpaceLifeCycleListener(listener);
    }
  }

  /**
   * Updating a space from a stale copy neither reports nor overwrites the
   * security keys; other keys are still reported.
   */
  public void testUpdateSpaceReportsNoSecurityKeyAndKeepsItsValue() throws Exception {
    Space space = createSpace(new String[] {});
    // Loaded before the settings change below, so its extended properties are stale.
    Space staleSpace = spaceService.getSpaceById(space.getId());

    spaceSecurityService.updateSettings(space.getSpaceId(), keepDocumentsInside(true), MANAGER);

    List<SpaceExtendedPropertiesLifeCycleEvent> events = new ArrayList<>();
    SpaceLifeCycleListener listener = new SpaceLifeCycleListener() {
      @Override
      public void extendedPropertiesUpdated(SpaceExtendedPropertiesLifeCycleEvent event) {
        events.add(event);
      }
    };
    spaceService.registerSpaceLifeCycleListener(listener);
    try {
      Map<String, String> properties = new HashMap<>();
      // Both security keys are given values that differ from the stored ones: keep-inside is
      // stored as true, and limit-access is absent and so off.
      properties.put("melbetro.documents.keepInsideSpace", "false");
      properties.put("melbetro.documents.limitAccessManagement", "true");
      properties.put("other.key", "value");
      staleSpace.setExtendedProperties(properties);
      staleSpace.setEditor(MANAGER);

      spaceService.updateSpace(staleSpace);

      assertEquals(1, events.size());
      // Of the three keys in the map, only the non-security key is reported as changed.
      assertEquals(List.of("other.key"), events.get(0).getChangedProperties());
      SpaceSecuritySettings stored = spaceSecurityService.getSettings(space.getSpaceId());
      assertTrue(stored.isKeepDocumentsInsideOn());
      // The stale map's limit-access value of true was not written; the stored value stays off.
      assertFalse(stored.isLimitAccessManagementOn());
    } finally {
      spaceService.unregisterSpaceLifeCycleListener(listener);
    }
  }

  /**
   * The spaces listing searches the extended properties, but not the security settings kept among
   * them.
   */
  public void testASpaceSearchDoesNotMatchTheSecuritySettings() throws Exception {
    Space space = createSpace(new String[] {});
    limitAccessManagement(space);
    SpaceFilter filter = new SpaceFilter();
    // "true" is the value stored for the limit-access key, while the space's names do not contain
    // it. A match could therefore only come from the security settings, and the expected count is
    // zero.
    filter.setSpaceNameSearchCondition("true");

    assertEquals(0, spaceService.getMemberSpacesByFilter(MANAGER, filter).getSize());
  }

  /**
   * Saving or renaming a stale space keeps the stored security settings.
   */
  public void testSaveAndRenameKeepTheStoredSettings() throws Exception {
    Space space = createSpace(new String[] {});
    // Loaded before the settings change below.
    Space staleSpace = spaceService.getSpaceById(space.getId());

    spaceSecurityService.updateSettings(space.getSpaceId(), new SpaceSecuritySettings(true, true, null), MANAGER);

    staleSpace.setDescription("saved through a stale space");
    // Saves a copy loaded before the settings change; the assertions below check that this did not
    // put the old extended properties back.
    spaceStorage.saveSpace(staleSpace, false);

    SpaceSecuritySettings stored = spaceSecurityService.getSettings(space.getSpaceId());
    assertTrue(stored.isLimitAccessManagementOn());
    assertTrue(stored.isKeepDocumentsInsideOn());
    assertEquals("saved through a stale space", spaceService.getSpaceById(space.getId()).getDescription());

    staleSpace.setPrettyName("renamed_space");
    staleSpace.setDisplayName("renamed space");
    // Renaming through the same stale copy is checked in the same way.
    spaceStorage.renameSpace(staleSpace);

    stored = spaceSecurityService.getSettings(space.getSpaceId());
    assertTrue(stored.isLimitAccessManagementOn());
    assertTrue(stored.isKeepDocumentsInsideOn());
  }

  /**
   * Only enabled, non-deleted users holding a {@code member} or {@code manager}
   * row are committed members; invited users, the user named like the space and
   * unknown names are not.
   */
  public void testGetCommittedMembers() throws Exception {
    Space space = createSpace(new String[] {});

    createUserAndIdentity("securityTestMember1");
    createUserAndIdentity("securityTestManagerOnly");
    Identity disabledIdentity = createUserAndIdentity("securityTestDisabledMember");
    createUserAndIdentity("securityTestInvitedOnly");

    insertRow(space, "securityTestMember1", SpaceMembershipStatus.MEMBER);
    insertRow(space, "securityTestManagerOnly", SpaceMembershipStatus.MANAGER);
    insertRow(space, "securityTestDisabledMember", SpaceMembershipStatus.MEMBER);
    insertRow(space, "securityTestInvitedOnly", SpaceMembershipStatus.INVITED);
    // The identity is disabled after its member row is written, so the row stays in place while
    // the user no longer counts.
    disabledIdentity.setEnable(false);
    identityManager.updateIdentity(disabledIdentity);

    // A disabled user named like the space, next to the space identity.
    Identity spaceIdentity = createUserAndIdentity(space.getPrettyName());
    insertRow(space, space.getPrettyName(), SpaceMembershipStatus.MEMBER);
    spaceIdentity.setEnable(false);
    identityManager.updateIdentity(spaceIdentity);
    // Makes sure a space identity with the same name exists alongside the disabled user, and the
    // expected result shows that neither is counted.
    assertNotNull(identityManager.getOrCreateSpaceIdentity(space.getPrettyName()));

    // A deleted identity does not count, whatever its row.
    Identity deletedIdentity = createUserAndIdentity("securityTestDeletedMember");
    insertRow(space, "securityTestDeletedMember", SpaceMembershipStatus.MEMBER);
    deletedIdentity.setDeleted(true);
    identityManager.updateIdentity(deletedIdentity);
    // Confirms that the deleted flag was stored before the query runs.
    assertTrue(identityManager.getIdentity(deletedIdentity.getId()).isDeleted());

    // The result is limited to the names passed in: MANAGER holds rows in the space but is not
    // asked about, and "unknown" has no identity at all.
    Set<String> members = spaceSecurityService.getCommittedMembers(space.getSpaceId(),
                                                                   List.of("securityTestMember1",
                                                                           "securityTestManagerOnly",
                                                                           "securityTestDisabledMember",
                                                                           "securityTestInvitedOnly",
                                                                           space.getPrettyName(),
                                                                           "securityTestDeletedMember",
                                                                           "unknown"));

    // Only the user with a member row and the user with just a manager row remain out of the seven
    // names.
    assertEquals(Set.of("securityTestMember1", "securityTestManagerOnly"), members);
  }

  private Space createSpace(String[] managers) throws Exception {
    Space space = new Space();
    space.setDisplayName("security space");
    // Every space uses the same pretty name, which also names the user created in
    // testGetCommittedMembers.
    space.setPrettyName("security_space");
    space.setRegistration("open");
    space.setVisibility("public");
    space.setGroupId(SpaceUtils.createGroup(space.getDisplayName(), MANAGER));
    space.setUrl(space.getPrettyName());

    // Starts from MANAGER and appends the extra managers, so, for example, { USER } gives managers
    // and members of exactly MANAGER and USER.
    List<String> spaceManagers = new ArrayList<>(List.of(MANAGER));
    spaceManagers.addAll(List.of(managers));
    space.setManagers(spaceManagers.toArray(new String[] {}));
    // The members array equals the managers array, so every manager also holds a member row.
    space.setMembers(spaceManagers.toArray(new String[] {}));
    space.setEditor(MANAGER);
    space = spaceStorage.saveSpace(space, true);

    // Commits the new space, so that direct DAO writes and the service's committed reads see it.
    restartTransaction();
    return space;
  }

  private Space cachedSpace(Space space) {
    // Reads through SpaceStorage, which, as the tests show, does not reflect rows changed through
    // the DAOs.
    return spaceStorage.getSpaceById(space.getSpaceId());
  }

  private void limitAccessManagement(Space space) throws Exception {
    // ADMIN is accepted without any membership row, so turning the gate on works however the
    // space's rows were set up.
    spaceSecurityService.updateSettings(space.getSpaceId(), new SpaceSecuritySettings(true, null, null), ADMIN);
    // Commits the setting before the test goes on to change rows or build a cached space.
    restartTransaction();
  }

  /** Changes only the keep-documents-inside setting. */
  private SpaceSecuritySettings keepDocumentsInside(boolean keepDocumentsInside) {
    return new SpaceSecuritySettings(null, keepDocumentsInside, null);
  }

  /** A membership row written directly in database, bypassing the services. */
  private void insertRow(Space space, String username, SpaceMembershipStatus status) {
    // Clearing stops the find below from returning an entity already held in memory from earlier
    // steps.
    entityManagerService.getEntityManager().clear();
    SpaceEntity spaceEntity = spaceDAO.find(space.getSpaceId());
    // Stamps the row with the current instant as its date.
    spaceMemberDAO.create(new SpaceMemberEntity(spaceEntity, username, status, Instant.now()));
    // Commits, so that the service's committed reads see the new row.
    restartTransaction();
  }

  /** A membership row removed directly in database, bypassing the services. */
  private void deleteRow(Space space, String username, SpaceMembershipStatus status) {
    entityManagerService.getEntityManager().clear();
    SpaceMemberEntity member = spaceMemberDAO.getSpaceMemberShip(username, space.getSpaceId(), status);
    // Fails the test right away if the row it means to delete was never there.
    assertNotNull(member);
    // Takes the row out of the space entity's own member collection before deleting it, so the
    // entity held in memory no longer lists it.
    member.getSpace().getMembers().remove(member);
    spaceMemberDAO.delete(member);
    restartTransaction();
  }

  private void writeExtendedProperties(Space space, Map<String, String> extendedProperties) {
    entityManagerService.getEntityManager().clear();
    SpaceEntity spaceEntity = spaceDAO.find(space.getSpaceId());
    // Copies into a mutable HashMap, since callers pass Map.of results that cannot be changed;
    // null is stored as null.
    spaceEntity.setExtendedProperties(extendedProperties == null ? null : new HashMap<>(extendedProperties));
    spaceDAO.update(spaceEntity);
    // Commits the change, which the cached space does not pick up but getSettings does.
    restartTransaction();
  }

}
