/*
 * Checks that the cached space and identity storages build cache entries from committed rows, and
 * that they do not publish a load overlapped by an eviction or a write. Tests pair the test thread
 * with one worker thread started through submitInContainer. Mockito spies wrapped by blockOnce
 * pause the worker just after its DAO read returns. While it waits, the test commits a change with
 * a bulk JPQL update and then evicts or saves. After release, each test checks what the in-flight
 * call returned, then reads again to show the stale result was not cached.
 */
package org.welvelix.social.core.storage.cache;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.social.core.identity.SpaceMemberFilterListAccess;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.RDBMSIdentityStorageImpl;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceExternalInvitationDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.metadata.favorite.FavoriteService;
import org.welvelix.web.security.security.RemindPasswordTokenService;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

public class CachedSpaceStorageCommittedReadTest extends AbstractCoreTest {

  /**
   * Description given to every space built by newSpace; in-flight loads are expected to return it.
   */
  private static final String  OLD_DESCRIPTION = "old";

  /**
   * Description written by commitNewDescription; a fresh read after eviction must return it.
   */
  private static final String  NEW_DESCRIPTION = "new";

  /**
   * Container instance, used by tests that need no spy on the DAO.
   */
  private CachedSpaceStorage   cachedSpaceStorage;

  private SpaceDAO             spaceDAO;

  /**
   * Saved in setUp. Its pretty name stays the original even after commitNewPrettyName renames the
   * row, so the ref tests can still look up the old name.
   */
  private Space                space;

  @Override
  protected void setUp() throws Exception { // NOSONAR
    super.setUp();
    cachedSpaceStorage = getService(CachedSpaceStorage.class);
    spaceDAO = getService(SpaceDAO.class);
    // john must exist because newSpace lists him as the manager and sole member.
    createIdentity("john");
    // Saved through the cached storage, so the row starts with OLD_DESCRIPTION.
    space = cachedSpaceStorage.saveSpace(newSpace("committed_read"), true);
    restartTransaction();
  }

  /*
   * The tests below hold the space in the current transaction, commit a new description from
   * another thread, and expect a cache miss to map the committed row rather than the held entity.
   */

  public void testAMissMapsTheCommittedRowNotTheHeldEntity() throws Exception {
    holdTheSpaceThenCommitANewDescription();

    // Evicting forces a miss, so the lookup must read the database while this transaction still
    // holds the entity with the old description.
    cachedSpaceStorage.clearSpaceCached(space.getId());

    assertEquals(NEW_DESCRIPTION, cachedSpaceStorage.getSpaceById(space.getSpaceId()).getDescription());
  }

  public void testARefMissMapsTheCommittedRowNotTheHeldEntity() throws Exception {
    holdTheSpaceThenCommitANewDescription();

    cachedSpaceStorage.clearSpaceCached(space.getId());

    // Each lookup by a reference is its own miss; the entry is cleared again before the group id
    // lookup so it cannot be served by the pretty name load.
    assertEquals(NEW_DESCRIPTION, cachedSpaceStorage.getSpaceByPrettyName(space.getPrettyName()).getDescription());

    cachedSpaceStorage.clearSpaceCached(space.getId());
    assertEquals(NEW_DESCRIPTION, cachedSpaceStorage.getSpaceByGroupId(space.getGroupId()).getDescription());
  }

  public void testTheThreadsOwnChangeIsReadInsideItsTransaction() {
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    entityManager.getTransaction().begin();
    try {
      // The change is made to a managed entity and not committed, yet findCommitted must see it
      // because it belongs to this thread's transaction. The rollback in finally discards it.
      SpaceEntity held = spaceDAO.find(space.getSpaceId());
      held.setDescription(NEW_DESCRIPTION);

      assertEquals(NEW_DESCRIPTION, spaceDAO.findCommitted(space.getSpaceId()).getDescription());
    } finally {
      entityManager.getTransaction().rollback();
    }
  }

  public void testAGoneRowIsNullWithoutMarkingTheTransactionForRollback() {
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    entityManager.getTransaction().begin();
    try {
      // Long.MAX_VALUE is used as an id that no row has. The transaction must stay usable
      // afterwards, not only return null.
      assertNull(spaceDAO.findCommitted(Long.MAX_VALUE));
      assertFalse(entityManager.getTransaction().getRollbackOnly());
    } finally {
      entityManager.getTransaction().rollback();
    }
  }

  /*
   * A load pauses inside its database read until the test has committed a change and evicted the
   * entry, so the load always finishes last and must not publish what it read.
   */

  public void testAnEvictionInvalidatesALoadInFlight() throws Exception {
    // loaded is counted down once the worker's read has returned; release is what the worker then
    // waits on.
    CountDownLatch loaded = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    SpaceDAO blockingSpaceDAO = Mockito.spy(spaceDAO);
    doAnswer(blockOnce(loaded, release)).when(blockingSpaceDAO).findCommitted(anyLong());
    // A separate storage around the spy, so only this storage's loads pause.
    CachedSpaceStorage storage = newCachedSpaceStorage(blockingSpaceDAO);
    // Evicting first makes the worker's getSpaceById miss and go through findCommitted.
    storage.clearSpaceCached(space.getId());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // The load reads the old description, then waits for the release.
      final Future<Space> inFlight = submitInContainer(executor, () -> storage.getSpaceById(space.getSpaceId()));
      // Waits until the worker has read the old row; fails if that takes over 30 seconds.
      assertTrue(loaded.await(30, TimeUnit.SECONDS));

      // Order matters: commit, evict, then release, so the load always completes after the
      // eviction it must honour.
      commitNewDescription();
      storage.clearSpaceCached(space.getId());
      release.countDown();

      // The caller still gets what it read; only caching that value is forbidden.
      assertEquals(OLD_DESCRIPTION, inFlight.get(30, TimeUnit.SECONDS).getDescription());
    } finally {
      // A second countDown on a zero latch has no effect; it frees the worker if an assertion
      // above threw first.
      release.countDown();
      executor.shutdownNow();
    }

    restartTransaction();
    // A hit here would return the old description, so NEW_DESCRIPTION proves the in-flight result
    // was dropped.
    assertEquals(NEW_DESCRIPTION, storage.getSpaceById(space.getSpaceId()).getDescription());
  }

  /*
   * A lookup by pretty name evicted while loading must not cache the old name.
   */
  public void testAnEvictionOnAMissInvalidatesARefLoadInFlight() throws Exception {
    CountDownLatch loaded = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    SpaceDAO blockingSpaceDAO = Mockito.spy(spaceDAO);
    // Pauses the name-to-id lookup, the first database step of a lookup by pretty name.
    doAnswer(blockOnce(loaded, release)).when(blockingSpaceDAO).findIdByPrettyName(space.getPrettyName());
    CachedSpaceStorage storage = newCachedSpaceStorage(blockingSpaceDAO);
    storage.clearSpaceCached(space.getId());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      final Future<Space> inFlight =
                                   submitInContainer(executor, () -> storage.getSpaceByPrettyName(space.getPrettyName()));
      assertTrue(loaded.await(30, TimeUnit.SECONDS));

      // The row now carries a new name while space still holds the old one.
      commitNewPrettyName("renamed_space");
      storage.clearSpaceCached(space.getId());
      release.countDown();
      inFlight.get(30, TimeUnit.SECONDS);
    } finally {
      release.countDown();
      executor.shutdownNow();
    }

    restartTransaction();
    // No row has the old name any more, so null proves the mapping read before the rename was not
    // kept.
    assertNull(storage.getSpaceByPrettyName(space.getPrettyName()));
  }

  /*
   * The same race, with the space already cached by id before the lookup by pretty name starts.
   */
  public void testAnEvictionOfACachedSpaceInvalidatesARefLoadInFlight() throws Exception {
    CountDownLatch loaded = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    SpaceDAO blockingSpaceDAO = Mockito.spy(spaceDAO);
    doAnswer(blockOnce(loaded, release)).when(blockingSpaceDAO).findIdByPrettyName(space.getPrettyName());
    CachedSpaceStorage storage = newCachedSpaceStorage(blockingSpaceDAO);
    storage.clearSpaceCached(space.getId());

    // Cache the space by id first.
    assertEquals(space.getPrettyName(), storage.getSpaceById(space.getSpaceId()).getPrettyName());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      final Future<Space> inFlight =
                                   submitInContainer(executor, () -> storage.getSpaceByPrettyName(space.getPrettyName()));
      assertTrue(loaded.await(30, TimeUnit.SECONDS));

      commitNewPrettyName("renamed_space");
      storage.clearSpaceCached(space.getId());
      release.countDown();
      inFlight.get(30, TimeUnit.SECONDS);
    } finally {
      release.countDown();
      executor.shutdownNow();
    }

    restartTransaction();
    assertNull(storage.getSpaceByPrettyName(space.getPrettyName()));
  }

  /*
   * A space saved while a list load is in flight must invalidate that load.
   */
  public void testAWriteInvalidatesASpaceListLoadInFlight() throws Exception {
    CountDownLatch loaded = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    SpaceDAO blockingSpaceDAO = Mockito.spy(spaceDAO);
    // Pauses the list query; the in-flight result then holds only the rows present before the save
    // below.
    doAnswer(blockOnce(loaded, release)).when(blockingSpaceDAO).getLastSpaces(anyInt());
    CachedSpaceStorage storage = newCachedSpaceStorage(blockingSpaceDAO);
    storage.clearSpaceCached(space.getId());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    Space created;
    try {
      final Future<List<Space>> inFlight = submitInContainer(executor, () -> storage.getLastSpaces(10));
      assertTrue(loaded.await(30, TimeUnit.SECONDS));

      // Saved while the list load waits; this write, not a clear call, must invalidate the load.
      created = storage.saveSpace(newSpace("committed_read_second"), true);

      release.countDown();
      // One element: the space from setUp, read before the second space was saved.
      assertEquals(1, inFlight.get(30, TimeUnit.SECONDS).size());
    } finally {
      release.countDown();
      executor.shutdownNow();
    }

    restartTransaction();
    // Both ids appear, so the one-element list from the paused load was not cached.
    assertEquals(Set.of(created.getId(), space.getId()), storage.getLastSpaces(10).stream().map(Space::getId).collect(Collectors.toSet()));
  }

  /*
   * A space member identity list load must be invalidated by clearSpaceIdentityLists.
   */
  public void testAnEvictionInvalidatesASpaceIdentityListLoadInFlight() throws Exception {
    CountDownLatch loaded = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // Spy on the container's database storage; every member query still reaches the real method
    // and is counted.
    RDBMSIdentityStorageImpl blockingIdentityStorage = Mockito.spy(getService(RDBMSIdentityStorageImpl.class));
    doAnswer(blockOnce(loaded, release)).when(blockingIdentityStorage)
                                        .getSpaceMemberIdentitiesByProfileFilter(any(),
                                                                                 any(),
                                                                                 any(),
                                                                                 anyLong(),
                                                                                 anyLong());
    // Built directly around the spy, with the container's cache and file services.
    CachedIdentityStorage identityStorage = new CachedIdentityStorage(blockingIdentityStorage,
                                                                      getService(SocialStorageCacheService.class),
                                                                      getService(FileService.class));
    ProfileFilter profileFilter = new ProfileFilter();
    // Clears leftover member lists so the worker's call misses and reaches the spy.
    identityStorage.clearSpaceIdentityLists();

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      final Future<List<Identity>> inFlight =
                                            submitInContainer(executor, () -> membersOf(identityStorage, profileFilter));
      assertTrue(loaded.await(30, TimeUnit.SECONDS));

      // Eviction while the worker waits after its database read.
      identityStorage.clearSpaceIdentityLists();
      release.countDown();
      inFlight.get(30, TimeUnit.SECONDS);
    } finally {
      release.countDown();
      executor.shutdownNow();
    }

    // A second database read shows the in-flight result was not cached.
    membersOf(identityStorage, profileFilter);
    // Two calls: the paused load and the one just above. Had the paused result been cached, the
    // second call would be served from the cache and the count would be one.
    verify(blockingIdentityStorage, times(2)).getSpaceMemberIdentitiesByProfileFilter(any(),
                                                                                     any(),
                                                                                     any(),
                                                                                     anyLong(),
                                                                                     anyLong());
  }

  private List<Identity> membersOf(CachedIdentityStorage identityStorage, ProfileFilter profileFilter) {
    // Same space, filter instance, type and paging (offset 0, limit 10) on each call, so both
    // calls ask for the same list.
    return identityStorage.getSpaceMemberIdentitiesByProfileFilter(space,
                                                                   profileFilter,
                                                                   SpaceMemberFilterListAccess.Type.MEMBER,
                                                                   0,
                                                                   10);
  }

  /**
   * Builds a space storage around the given DAO, with the container's other services.
   */
  private CachedSpaceStorage newCachedSpaceStorage(SpaceDAO dao) {
    // Takes every dependency but the DAO from the container, including SocialStorageCacheService.
    return new CachedSpaceStorage(dao,
                                  getService(SpaceMemberDAO.class),
                                  getService(IdentityStorage.class),
                                  getService(IdentityDAO.class),
                                  getService(ActivityDAO.class),
                                  getService(SpaceExternalInvitationDAO.class),
                                  getService(SocialStorageCacheService.class),
                                  getService(FavoriteService.class),
                                  getService(RemindPasswordTokenService.class));
  }

  private static Space newSpace(String prettyName) {
    Space newSpace = new Space();
    newSpace.setDisplayName(prettyName);
    newSpace.setPrettyName(prettyName);
    newSpace.setRegistration(Space.OPEN);
    newSpace.setDescription(OLD_DESCRIPTION);
    newSpace.setVisibility(Space.PUBLIC);
    // Group id and URL are derived from the pretty name, e.g. "committed_read" gives
    // "/spaces/committed_read".
    newSpace.setGroupId("/spaces/" + prettyName);
    newSpace.setUrl(prettyName);
    // john is both manager and only member, matching the identity created in setUp.
    newSpace.setManagers(new String[] { "john" });
    newSpace.setMembers(new String[] { "john" });
    newSpace.setInvitedUsers(new String[0]);
    newSpace.setPendingUsers(new String[0]);
    return newSpace;
  }

  /**
   * Calls the real method; on the first call only, signals {@code loaded} and waits for
   * {@code release} before returning the result.
   */
  private static Answer<Object> blockOnce(CountDownLatch loaded, CountDownLatch release) {
    // Shared by every call on the spy; getAndSet lets exactly one call see true.
    AtomicBoolean first = new AtomicBoolean(true);
    return invocation -> {
      // The real read runs before any pause, so the value returned reflects the database as it was
      // before the test commits.
      Object result = invocation.callRealMethod();
      // Later calls, such as the checks after release, return at once without counting down
      // loaded.
      if (first.getAndSet(false)) {
        loaded.countDown();
        // The wait is capped at 30 seconds and its boolean result is ignored, so the worker
        // proceeds either way.
        release.await(30, TimeUnit.SECONDS);
      }
      return result;
    };
  }

  private <T> Future<T> submitInContainer(ExecutorService executor, Callable<T> task) {
    // Captured on the test thread, because the executor thread does not start with this container.
    ExoContainer container = getContainer();
    return executor.submit(() -> {
      // Bind the container and a request lifecycle to the executor thread.
      ExoContainerContext.setCurrentContainer(container);
      // Each task runs inside its own request lifecycle bound to the captured container.
      RequestLifeCycle.begin(container);
      try {
        return task.call();
      } finally {
        // Ended in finally so the lifecycle closes even when the task throws.
        RequestLifeCycle.end();
      }
    });
  }

  /*
   * Commits a new pretty name with a bulk update, bypassing the cache.
   */
  private void commitNewPrettyName(String prettyName) {
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    // A bulk update needs an active transaction. If none is open, one is started here and
    // committed below, leaving none open afterwards.
    boolean active = entityManager.getTransaction().isActive();
    if (!active) {
      entityManager.getTransaction().begin();
    }
    // JPQL bulk update: it goes straight to the database and skips the cached storage, so no cache
    // entry is evicted by it.
    entityManager.createQuery("UPDATE SocSpaceEntity sp SET sp.prettyName = :prettyName WHERE sp.id = :id")
                 .setParameter("prettyName", prettyName)
                 .setParameter("id", space.getSpaceId())
                 .executeUpdate();
    // Commits everything pending in the current transaction, not only this update.
    entityManager.getTransaction().commit();
    if (active) {
      // Reopens a transaction so a caller that had one still has one after the commit.
      entityManager.getTransaction().begin();
    }
  }

  private void holdTheSpaceThenCommitANewDescription() throws Exception {
    // A fresh transaction, so the find below loads the entity into it before the other thread
    // commits.
    restartTransaction();
    // The entity loaded here stays managed and is what the later find returns.
    assertEquals(OLD_DESCRIPTION, spaceDAO.find(space.getSpaceId()).getDescription());

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // The commit runs on another thread and must finish, within 30 seconds, before the held
      // entity is checked again.
      submitInContainer(executor, () -> {
        commitNewDescription();
        return null;
      }).get(30, TimeUnit.SECONDS);
    } finally {
      executor.shutdownNow();
    }

    // The held entity still shows the old description.
    assertEquals(OLD_DESCRIPTION, spaceDAO.find(space.getSpaceId()).getDescription());
  }

  private void commitNewDescription() {
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    // Same steps as commitNewPrettyName: start a transaction if none is active, commit, and reopen
    // one only if the caller had one.
    boolean active = entityManager.getTransaction().isActive();
    if (!active) {
      entityManager.getTransaction().begin();
    }
    // The bulk update bypasses both the cache and entities already held in a persistence context,
    // which is what leaves the held copy stale.
    entityManager.createQuery("UPDATE SocSpaceEntity sp SET sp.description = :description WHERE sp.id = :id")
                 .setParameter("description", NEW_DESCRIPTION)
                 .setParameter("id", space.getSpaceId())
                 .executeUpdate();
    // After this commit, committed reads see NEW_DESCRIPTION while the held entity still shows
    // OLD_DESCRIPTION.
    entityManager.getTransaction().commit();
    if (active) {
      entityManager.getTransaction().begin();
    }
  }

}
