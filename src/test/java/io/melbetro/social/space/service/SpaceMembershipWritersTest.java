package io.melbetro.social.space.service;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.model.MembershipChange;
import io.melbetro.social.space.model.MembershipChangeResult;
import io.melbetro.social.space.security.service.SpaceSecurityService;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;
import org.welvelix.social.core.space.SpaceUtils;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceLifeCycleEvent;
import org.welvelix.social.core.space.spi.SpaceLifeCycleListener;

public class SpaceMembershipWritersTest extends AbstractCoreTest {

  private static final String   MANAGER = "demo";

  private static final String   USER    = "mary";

  private static final String   OTHER   = "john";

  private SpaceStorage          spaceStorage;

  private SpaceSecurityService  spaceSecurityService;

  private List<SpaceLifeCycleEvent>      listened;

  private SpaceLifeCycleListener listener;

  @Override
  protected void setUp() throws Exception { // NOSONAR
    super.setUp();
    this.spaceStorage = getService(SpaceStorage.class);
    this.spaceSecurityService = getService(SpaceSecurityService.class);

    createIdentity("root");
    createIdentity(OTHER);
    createIdentity(USER);
    createIdentity(MANAGER);
  }

  /**
   * Writes made through a space instance read before a manager demotion must
   * not restore the demoted manager.
   */
  public void testAStaleSpaceRestoresNoDemotedManager() throws Exception {
    // Given a member promoted to manager, then demoted again
    Space space = createSpace();
    spaceService.addMember(space, USER);
    // The space is read again before each step so each call sees the current members. Only
    // staleSpace is kept from before the demotion.
    spaceService.setManager(spaceService.getSpaceById(space.getId()), USER, true);
    // This snapshot still lists USER as manager, and every later write starts from a copy of it.
    Space staleSpace = spaceService.getSpaceById(space.getId());
    assertTrue(spaceService.isManager(staleSpace, USER));
    spaceService.setManager(spaceService.getSpaceById(space.getId()), USER, false);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));

    // When, acting on the copy read before the demotion:
    // another user joins
    spaceService.addMember(copy(staleSpace), OTHER);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));

    // And the avatar is changed
    Space avatarUpdate = copy(staleSpace);
    avatarUpdate.setAvatarLastUpdated(System.currentTimeMillis());
    // false marks this save as an update of an existing space.
    spaceStorage.saveSpace(avatarUpdate, false);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));

    // And the space is renamed
    Space rename = copy(staleSpace);
    rename.setDisplayName("renamed members space");
    rename.setPrettyName("renamed_members_space");
    spaceStorage.renameSpace(rename);

    // Then no grant read before the demotion takes over again
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, OTHER));
  }

  /**
   * A disabled identity keeps their memberships: turning a user off must not
   * remove their membership from a space.
   */
  public void testADisabledMemberKeepsTheirRows() throws Exception {
    Space space = createSpace();
    Identity disabled = createUserAndIdentity("disabledMember");
    spaceService.addMember(space, "disabledMember");

    // When: the user is disabled, and another member joins
    disabled.setEnable(false);
    identityManager.updateIdentity(disabled);
    spaceService.addMember(spaceService.getSpaceById(space.getId()), OTHER);

    // Then: the disabled user keeps their membership rows
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, "disabledMember"));
  }

  /**
   * Accepting an invitation is adding the member: the invitation row becomes the
   * member row.
   */
  public void testAddMemberOfAnInvitedUser() throws Exception {
    Space space = createSpace();
    spaceService.addInvitedUser(space, USER);
    assertEquals(Set.of(SpaceMembershipStatus.INVITED), statuses(space, USER));

    spaceService.addMember(spaceService.getSpaceById(space.getId()), USER);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * Inviting a user who requested to join makes them a member.
   */
  public void testInvitationOfAPendingUserMakesThemAMember() throws Exception {
    // A validation space is used so the join becomes a pending request instead of a direct
    // membership.
    Space space = createSpace("validation");
    spaceService.addPendingUser(space, USER);
    assertEquals(Set.of(SpaceMembershipStatus.PENDING), statuses(space, USER));

    spaceService.addInvitedUser(spaceService.getSpaceById(space.getId()), USER);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * An invitation to a member is a no-op, and does not demote them.
   */
  public void testInvitationOfAMemberChangesNothing() throws Exception {
    Space space = createSpace();
    // The snapshot is read before USER joins, so the invitation is sent through a space that does
    // not list them as a member.
    Space staleSpace = spaceService.getSpaceById(space.getId());
    spaceService.addMember(space, USER);

    spaceService.addInvitedUser(copy(staleSpace), USER);

    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * Granting a role to a non member must not re add them, and must not fire the
   * grant event either.
   */
  public void testAGrantToANonMemberChangesNothing() throws Exception {
    Space space = createSpace();
    // Listening starts after the space is created, so only the events of the grants below are
    // recorded.
    List<SpaceLifeCycleEvent> events = listen();
    try {
      spaceService.setManager(space, USER, true);
      spaceService.addPublisher(space, USER);
      spaceService.addRedactor(space, USER);

      // The user was never a member, so none of the three grants may store a row or fire an event.
      assertEquals(Collections.emptySet(), statuses(space, USER));
      assertTrue(events.isEmpty());
    } finally {
      unlisten();
    }
  }

  /**
   * A grant operation read before a concurrent removal restores nobody.
   */
  public void testAGrantRacingARemovalReAddsNoOne() throws Exception {
    Space space = createSpace();
    spaceService.addMember(space, USER);
    // The snapshot still lists USER as a member when the grant is made after the removal.
    Space staleSpace = spaceService.getSpaceById(space.getId());
    spaceService.removeMember(spaceService.getSpaceById(space.getId()), USER);

    spaceService.setManager(copy(staleSpace), USER, true);
    assertEquals(Collections.emptySet(), statuses(space, USER));
  }

  /**
   * Promoting, demoting then removing a member leaves the expected rows at each
   * step.
   */
  public void testPromotingDemotingThenRemovingAMember() throws Exception {
    Space space = createSpace();
    spaceService.addMember(space, USER);
    spaceService.setManager(spaceService.getSpaceById(space.getId()), USER, true);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER, SpaceMembershipStatus.MANAGER), statuses(space, USER));
    spaceService.setManager(spaceService.getSpaceById(space.getId()), USER, false);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
    spaceService.removeMember(spaceService.getSpaceById(space.getId()), USER);
    assertEquals(Collections.emptySet(), statuses(space, USER));
  }

  /**
   * A `manager` row stored without its `member` row gets its member row at the
   * next membership write of the space.
   */
  public void testAManagerRowAloneGetsItsMemberRowAtTheNextWrite() throws Exception {
    Space space = createSpace();
    insertManagerRowOnly(space, USER);
    assertEquals(Set.of(SpaceMembershipStatus.MANAGER), statuses(space, USER));

    spaceService.addMember(spaceService.getSpaceById(space.getId()), OTHER);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER, SpaceMembershipStatus.MANAGER), statuses(space, USER));
  }

  public void testRemovingAManagerRowAloneRemovesAMember() throws Exception {
    Space space = createSpace();
    insertManagerRowOnly(space, USER);

    // The first set is added and the second removed. Removing both from a manager-only row reports
    // MEMBER as removed, so the storage counts a manager row as implying a member.
    MembershipChangeResult result = this.spaceStorage.changeMembership(space.getSpaceId(), USER,
                                                                       MembershipChange.of(Collections.emptySet(),
                                                                                           Set.of(SpaceMembershipStatus.MEMBER,
                                                                                                  SpaceMembershipStatus.MANAGER)));

    assertTrue(result.removed().contains(SpaceMembershipStatus.MEMBER));
    assertEquals(Collections.emptySet(), statuses(space, USER));
  }

  public void testAddingAManagerRowAloneAddsNoMember() throws Exception {
    Space space = createSpace();
    insertManagerRowOnly(space, USER);

    // Adding MEMBER to a manager-only user reports nothing as added, yet the member row now exists
    // beside the manager row.
    MembershipChangeResult result = this.spaceStorage.changeMembership(space.getSpaceId(),
                                                                       USER,
                                                                       MembershipChange.of(Set.of(SpaceMembershipStatus.MEMBER),
                                                                                           Collections.emptySet()));
    assertEquals(Collections.emptySet(), result.added());
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER, SpaceMembershipStatus.MANAGER), statuses(space, USER));
  }

  /**
   * Demoting an orphan manager leaves a plain member.
   */
  public void testDemotingAManagerRowAloneLeavesAMemberRow() throws Exception {
    Space space = createSpace();
    insertManagerRowOnly(space, USER);

    spaceService.setManager(spaceService.getSpaceById(space.getId()), USER, false);

    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * Removing a member through a space read before their join removes all their
   * rows.
   */
  public void testRemovalThroughASpaceThatPredatesTheJoin() throws Exception {
    Space space = createSpace();
    // This snapshot predates both the join and the publisher grant.
    Space staleSpace = spaceService.getSpaceById(space.getId());
    spaceService.addMember(space, USER);
    spaceService.addPublisher(spaceService.getSpaceById(space.getId()), USER);
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER, SpaceMembershipStatus.PUBLISHER), statuses(space, USER));

    spaceService.removeMember(copy(staleSpace), USER);

    assertEquals(Collections.emptySet(), statuses(space, USER));
  }

  /**
   * Ignoring a space after the join request was approved keeps the membership.
   */
  public void testAnIgnoreAfterAnApprovalKeepsTheMember() throws Exception {
    // The request is approved by adding the member, so the ignore comes after an approval.
    Space space = createSpace("validation");
    spaceService.addPendingUser(space, USER);
    spaceService.addMember(spaceService.getSpaceById(space.getId()), USER);

    spaceService.setIgnored(space.getId(), USER);

    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * Invited users can ignore the space too: the toggle stores an `ignored` row
   * and drops the invitation, and ignoring again removes the row.
   */
  public void testAnIgnoreTogglesAndDropsTheInvitation() throws Exception {
    Space space = createSpace();
    spaceService.addInvitedUser(space, USER);

    spaceService.setIgnored(space.getId(), USER);
    assertEquals(Set.of(SpaceMembershipStatus.IGNORED), statuses(space, USER));

    // The second ignore toggles the row off, and the invitation is not brought back.
    spaceService.setIgnored(space.getId(), USER);
    assertEquals(Collections.emptySet(), statuses(space, USER));
  }

  /**
   * Two users joining at the same time through the same cached space are both
   * stored.
   */
  public void testConcurrentJoinsOfTwoUsersBothStore() throws Exception {
    Space space = createSpace();
    Space cachedSpace = spaceService.getSpaceById(space.getId());
    // The created space is committed first, so the worker threads, which use their own
    // transactions, can see it.
    restartTransaction();

    // Both writes start from copies of the same cached space, and neither copy lists the other
    // user.
    runConcurrently(() -> spaceService.addMember(copy(cachedSpace), USER),
                    () -> spaceService.addMember(copy(cachedSpace), OTHER));

    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, OTHER));
  }

  /**
   * The same user joining twice at the same time ends up with a single
   * `member` status.
   */
  public void testConcurrentJoinsOfOneUserStoreOneRow() throws Exception {
    Space space = createSpace();
    Space cachedSpace = spaceService.getSpaceById(space.getId());
    restartTransaction();

    runConcurrently(() -> spaceService.addMember(copy(cachedSpace), USER),
                    () -> spaceService.addMember(copy(cachedSpace), USER));

    assertEquals(Set.of(SpaceMembershipStatus.MEMBER), statuses(space, USER));
  }

  /**
   * Forces a `manager` row with no `member` row through a direct DAO write,
   * after clearing the persistence context.
   */
  private void insertManagerRowOnly(Space space, String username) {
    // The context is cleared so find loads the space from the database rather than an instance
    // already held in the context.
    getService(EntityManagerService.class).getEntityManager().clear();
    SpaceEntity spaceEntity = getService(SpaceDAO.class).find(space.getSpaceId());
    getService(SpaceMemberDAO.class).create(new SpaceMemberEntity(spaceEntity,
                                                                  username,
                                                                  SpaceMembershipStatus.MANAGER,
                                                                  Instant.now()));
    // The bare manager row is committed so the following reads and writes see it.
    restartTransaction();
  }

  private Set<SpaceMembershipStatus> statuses(Space space, String username) {
    // The current transaction is restarted before reading, so the statuses come from committed
    // rows and not from entities held in this transaction.
    restartTransaction();
    return this.spaceSecurityService.getMemberStatuses(space.getSpaceId(), username);
  }

  /**
   * Runs two tasks concurrently with the database switched to lock-based
   * transaction control, then switches it back to MVCC.
   */
  private void runConcurrently(Runnable first, Runnable second) throws Exception {
    // Under lock-based control, the two writers block on each other's rows instead of each working
    // from its own snapshot.
    setTransactionControl("LOCKS");
    try {
      runConcurrentlyWithLocks(first, second);
    } finally {
      // MVCC is restored even when a task fails, so later tests do not run under locks.
      setTransactionControl("MVCC");
    }
  }

  /**
   * Switches the database transaction control mode. The statement runs in its
   * own committed transaction, and a transaction that was active before is
   * opened again afterwards.
   */
  private void setTransactionControl(String mode) {
    // Pending test writes are committed before the mode changes, so they are not caught in the
    // switch.
    restartTransaction();
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    boolean active = entityManager.getTransaction().isActive();
    if (!active) {
      entityManager.getTransaction().begin();
    }
    // Only the constants passed by runConcurrently, LOCKS and MVCC, reach this statement, because
    // the mode is concatenated into the SQL text.
    entityManager.createNativeQuery("SET DATABASE TRANSACTION CONTROL " + mode).executeUpdate();
    // The mode switch is committed on its own, so no test writes share its transaction.
    entityManager.getTransaction().commit();
    // The caller's transaction is reopened only if one was active before, so the caller sees the
    // same transaction state it had.
    if (active) {
      entityManager.getTransaction().begin();
    }
  }

  private void runConcurrentlyWithLocks(Runnable first, Runnable second) throws Exception {
    ExoContainer container = getContainer();
    CountDownLatch start = new CountDownLatch(1);
    ExecutorService executor = Executors.newFixedThreadPool(2);
    try {
      List<Future<?>> futures = new ArrayList<>();
      for (Runnable task : List.of(first, second)) {
        futures.add(executor.submit(() -> {
          // Pool threads do not inherit the test thread's current container, so services would not
          // resolve without this.
          ExoContainerContext.setCurrentContainer(container);
          // Both tasks wait here and start their requests together once the latch opens, which
          // makes them overlap.
          start.await();
          // Each task gets its own request and persistence session, separate from the test
          // thread's.
          RequestLifeCycle.begin(container);
          try {
            task.run();
          } finally {
            RequestLifeCycle.end();
          }
          return null;
        }));
      }
      start.countDown();
      for (Future<?> future : futures) {
        // The 60 second bound turns a deadlock into a failure instead of a hang. get rethrows a
        // task's exception wrapped in an ExecutionException, so a failed write fails the test.
        future.get(60, TimeUnit.SECONDS);
      }
    } finally {
      // shutdownNow interrupts a worker still blocked after a timeout.
      executor.shutdownNow();
    }
  }

  private List<SpaceLifeCycleEvent> listen() {
    // Events are collected in a synchronized list, so callbacks on any thread can add to it
    // safely.
    this.listened = Collections.synchronizedList(new ArrayList<>());
    this.listener = new SpaceLifeCycleListener() {
      @Override
      public void grantedLead(SpaceLifeCycleEvent event) {
        listened.add(event);
      }

      @Override
      public void addPublisherUser(SpaceLifeCycleEvent event) {
        listened.add(event);
      }

      @Override
      public void addRedactorUser(SpaceLifeCycleEvent event) {
        listened.add(event);
      }
    };
    spaceService.registerSpaceLifeCycleListener(listener);
    return listened;
  }

  private void unlisten() {
    spaceService.unregisterSpaceLifeCycleListener(listener);
  }

  /**
   * The copy is built field by field so a write carries the old snapshot of the member lists
   * rather than what the service would read now.
   */
  private Space copy(Space space) {
    Space copy = new Space();
    copy.setId(space.getId());
    copy.setDisplayName(space.getDisplayName());
    copy.setPrettyName(space.getPrettyName());
    copy.setGroupId(space.getGroupId());
    copy.setUrl(space.getUrl());
    copy.setRegistration(space.getRegistration());

    copy.setVisibility(space.getVisibility());
    copy.setDescription(space.getDescription());

    copy.setExtendedProperties(space.getExtendedProperties());
    copy.setManagers(space.getManagers());
    copy.setMembers(space.getMembers());
    copy.setRedactors(space.getRedactors());
    copy.setPublishers(space.getPublishers());
    copy.setInvitedUsers(space.getInvitedUsers());
    copy.setPendingUsers(space.getPendingUsers());
    copy.setCreatedTime(space.getCreatedTime());
    copy.setPublicSiteVisibility(space.getPublicSiteVisibility());
    return copy;
  }

  private Space createSpace() throws Exception {
    return createSpace("open");
  }

  private Space createSpace(String registration) throws Exception {
    Space space = new Space();
    space.setDisplayName("members space");
    space.setPrettyName("members_space");
    space.setRegistration(registration);
    space.setVisibility("public");
    // The group is created for the same user who is set as manager, member and editor below.
    space.setGroupId(SpaceUtils.createGroup(space.getDisplayName(), "demo"));
    space.setUrl(space.getPrettyName());
    space.setManagers(new String[] { "demo" });
    space.setMembers(new String[] { "demo" });
    space.setEditor("demo");

    // true saves a new space. The space is then read back through the service so the returned
    // instance carries its stored id and member lists.
    space = this.spaceStorage.saveSpace(space, true);
    restartTransaction();
    return spaceService.getSpaceById(space.getId());
  }
}
