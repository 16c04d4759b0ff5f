/*
 * Exercises how a space's parent is changed, checked and locked, against a seeded tree of spaces
 * and templates stored in the database. The setup seeds templates X, Y, Z and a child template,
 * then builds the tree A > B > C and A > K plus roots D and E, each carrying a known description.
 * Most tests call updateSpace or checkSpaceParentChange through the space service, then read
 * committed rows back through fresh transactions. This shows whether the parent or the description
 * changed, and which refusal code came back. Other tests write rows behind the service cache,
 * simulate lock failures on a spied DAO, or race two threads. The teardown undoes every parent and
 * template change so the shared database stays reusable.
 */
package io.melbetro.social.space.service;

import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.spy;

import io.melbetro.social.space.constant.SpaceMembershipStatus;
import io.melbetro.social.space.model.MembershipChange;
import io.melbetro.social.space.model.SpaceParentChange;
import io.melbetro.social.space.security.model.SpaceSettingsChange;
import io.melbetro.social.space.security.service.SpaceSecurityService;
import io.melbetro.social.space.template.entity.SpaceTemplateEntity;
import io.melbetro.social.space.template.model.SpaceTemplate;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;
import io.melbetro.social.space.template.utils.EntityMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockTimeoutException;
import jakarta.persistence.PessimisticLockException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceExternalInvitationDAO;
import org.welvelix.social.core.jpa.storage.dao.SpaceMemberDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.jpa.storage.entity.SpaceMemberEntity;
import org.welvelix.social.core.jpa.test.AbstractCoreTest;
import org.welvelix.social.core.space.SpaceException;
import org.welvelix.social.core.space.SpaceException.Code;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.storage.SpaceStorageException;
import org.welvelix.social.core.storage.SpaceStorageException.Type;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.metadata.favorite.FavoriteService;
import org.welvelix.web.security.security.RemindPasswordTokenService;
import org.junit.Assert;
import org.springframework.data.domain.Pageable;

/**
 * Extends the core test base, whose spaceService, getService, createIdentity, restartTransaction
 * and getContainer are used throughout; every test runs after setUp has rebuilt the same tree.
 */
public class SpaceParentUpdateTest extends AbstractCoreTest {

  /**
   * Seeded as the only manager and member of every space, so the tests expect it to be allowed to
   * move spaces within the tree.
   */
  private static final String  MANAGER                                        = "john";

  /**
   * Not added to any seeded space, so it serves as the requester who is refused or who only asks
   * for no change.
   */
  private static final String  OUTSIDER                                       = "demo";

  /**
   * Holds no membership at first; tests insert its membership rows directly when they need it.
   */
  private static final String  MEMBER                                         = "mary";

  /**
   * Created only in the test that expects a platform administrator to be allowed.
   */
  private static final String  ADMIN                                          = "root";

  /**
   * Every seeded space stores this description, while edited() changes it in memory, so a stored
   * value still equal to it proves the edit was not saved.
   */
  private static final String  KEPT_DESCRIPTION                               = "kept";

  /**
   * Container storage used both to seed spaces and to read committed parents.
   */
  private SpaceStorage         spaceStorage;

  private SpaceDAO             spaceDAO;

  private SpaceTemplateStorage spaceTemplateStorage;

  /**
   * The first listed template, reused rather than created; its settings are altered during the
   * test and put back in tearDown.
   */
  private SpaceTemplate        templateX;

  private SpaceTemplate        templateY;

  private SpaceTemplate        templateZ;

  private SpaceTemplate        childTemplate;

  /**
   * These four defaults are read from the first template before setUp changes it, so tearDown can
   * write them back.
   */
  private List<String>         defaultAllowedSubspaceTemplates;

  private List<String>         defaultPermissions;

  private Integer              defaultSubspacesMaxLimit;

  private List<String>         defaultAdminPermissions;

  /**
   * A is a root with children B and K, and grandchild C under B.
   */
  private Space                spaceA;

  private Space                spaceB;

  private Space                spaceC;

  /**
   * D and E are seeded as roots with no children.
   */
  private Space                spaceD;

  private Space                spaceE;

  private Space                subspaceK;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The storage, DAO and template storage are looked up before any template or space is written,
    // since every later step goes through them.
    spaceStorage = getService(SpaceStorage.class);
    spaceDAO = getService(SpaceDAO.class);
    spaceTemplateStorage = getService(SpaceTemplateStorage.class);

    createIdentity(MANAGER);
    createIdentity(OUTSIDER);
    createIdentity(MEMBER);

    // Keep the settings of the first template, used as X, to restore them in
    // tearDown
    SpaceTemplate defaultTemplate = spaceTemplateStorage.getSpaceTemplates(Pageable.unpaged()).getFirst();
    defaultAllowedSubspaceTemplates = defaultTemplate.getAllowedSubspaceTemplates();
    defaultPermissions = defaultTemplate.getPermissions();
    defaultSubspacesMaxLimit = defaultTemplate.getSubspacesMaxLimit();
    defaultAdminPermissions = defaultTemplate.getAdminPermissions();
    // X must be set up before the templates Y, Z and child, which each copy the first listed
    // template.
    templateX = useDefaultTemplateAsTemplateX();
    templateY = createTemplate();
    templateZ = createTemplate();
    childTemplate = createTemplate();

    // A, D and E are saved as roots before allow() runs, so no subspace rule applies to them yet.
    spaceA = saveSpace("Space A", templateX, null);
    spaceD = saveSpace("Space D", templateY, null);
    spaceE = saveSpace("Space E", templateX, null);

    // X allows Y and the child template, Y allows X and Z, Z allows X
    allow(templateX, templateY, childTemplate);
    allow(templateY, templateX, templateZ);
    allow(templateZ, templateX);

    // Children are saved only after the allowed lists are in place, since each child's template
    // must be allowed by its parent's template: Y under X, Z under Y, the child template under X.
    spaceB = saveSpace("Space B", templateY, spaceA.getSpaceId()); // A > B
    spaceC = saveSpace("Space C", templateZ, spaceB.getSpaceId()); // A > B > C
    subspaceK = saveSpace("Subspace K", childTemplate, spaceA.getSpaceId()); // A > K
    // Commits the seeded data so every test starts from committed rows.
    restartTransaction();
  }

  @Override
  protected void tearDown() throws Exception {
    // Ends whatever transaction the test left open, so the bulk update below starts on a fresh
    // one.
    restartTransaction();
    // Clear every stored parent before touching the templates
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    entityManager.getTransaction().begin();
    // A bulk JPQL update, so it applies to every space row at once, including parents written by
    // setStoredParent or by a test's moves.
    entityManager.createQuery("UPDATE SocSpaceEntity sp SET sp.parentSpaceId = NULL").executeUpdate();
    entityManager.getTransaction().commit();
    restartTransaction();
    // Restore X and delete the created templates
    if (templateX != null) {
      templateX.setAllowedSubspaceTemplates(defaultAllowedSubspaceTemplates);
      templateX.setPermissions(defaultPermissions);
      templateX.setSubspacesMaxLimit(defaultSubspacesMaxLimit);
      templateX.setAdminPermissions(defaultAdminPermissions);
      spaceTemplateStorage.updateSpaceTemplate(templateX);
    }
    // Y, Z and the child template were created by this test, so they are deleted rather than
    // restored.
    for (SpaceTemplate template : new SpaceTemplate[] { templateY, templateZ, childTemplate }) {
      if (template != null) {
        spaceTemplateStorage.deleteSpaceTemplate(template.getId());
      }
    }
    super.tearDown();
  }

  // Attach: D is a root space with no children

  public void testAttachUnderAParent() throws Exception {
    // D uses Y and A uses X, which allows Y, and the manager is a member of A, so the move is
    // expected to pass.
    spaceService.updateSpace(edited(spaceD), spaceA.getSpaceId(), null, MANAGER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  // Detach: A > B

  public void testDetach() throws Exception {
    // Replaces X's allowed list with only the child template, so Y is no longer allowed under X;
    // detaching B still succeeds.
    allow(templateX, childTemplate);
    // A parent of -1 asks for detaching, and storedParent then reports 0 for a root.
    spaceService.updateSpace(edited(spaceB), -1L, null, MANAGER);
    assertEquals(0L, storedParent(spaceB));
  }

  // A null or zero parent asks for no change: the stored parent is kept and
  // nothing is authorized for the requester
  public void testNullAndZeroKeepTheParentAndAuthorizeNothing() throws Exception {
    // The outsider holds no rights on A, so success here shows that null and 0 skip the permission
    // check entirely.
    spaceService.updateSpace(edited(spaceB), null, null, OUTSIDER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceB));
    spaceService.updateSpace(edited(spaceB), 0L, null, OUTSIDER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceB));
  }

  // Who may move: the members and managers of the parent, as committed

  public void testAMemberOfTheParentOnItsCommittedRowsMayAttach() throws Exception { // NOSONAR
    // Loads A through the service first, so its membership view is known before the row is written
    // behind it.
    Space cachedSpaceA = spaceService.getSpaceById(spaceA.getId());
    assertFalse(spaceService.isMember(cachedSpaceA, MEMBER));

    // The membership is written directly, behind the cache: the decision of
    // the move reads committed rows
    getService(EntityManagerService.class).getEntityManager().clear();
    getService(SpaceMemberDAO.class)
        .create(new SpaceMemberEntity(spaceDAO.find(spaceA.getSpaceId()), MEMBER, SpaceMembershipStatus.MEMBER, Instant.now()));
    restartTransaction();

    // The service view of A still reports no membership, yet the move below passes, so the
    // decision must come from committed rows.
    assertFalse(spaceService.isMember(spaceService.getSpaceById(spaceA.getId()), MEMBER));
    spaceService.updateSpace(edited(spaceD), spaceA.getSpaceId(), null, MEMBER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  public void testAManagerOfTheParentOnItsCommittedRowsMayAttach() throws Exception { // NOSONAR

    getService(EntityManagerService.class).getEntityManager().clear();
    // Same as the member case but with the manager status, so either status on the parent is
    // expected to be enough.
    getService(SpaceMemberDAO.class)
        .create(new SpaceMemberEntity(spaceDAO.find(spaceA.getSpaceId()), MEMBER, SpaceMembershipStatus.MANAGER, Instant.now()));
    restartTransaction();

    spaceService.updateSpace(edited(spaceD), spaceA.getSpaceId(), null, MEMBER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  // Platform administrators may attach

  public void testAPlatformAdministratorMayAttach() throws Exception {
    // The root identity is created only here; the test expects that user to attach D under A
    // without any membership in A.
    createIdentity(ADMIN);
    spaceService.updateSpace(edited(spaceD), spaceA.getSpaceId(), null, ADMIN);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  // Administrators of the parent's template may attach

  public void testAnAdministratorOfTheParentsTemplateMayAttach() throws Exception { // NOSONAR
    Identity outsider = getService(UserACL.class).getUserIdentity(OUTSIDER);
    // Takes the group of the outsider's first membership; this assumes the outsider has at least
    // one, otherwise next() throws NoSuchElementException.
    String group = outsider.getMemberships().iterator().next().getGroup();
    // Granting that group the admin permission of X, the template of A, is the only right the
    // outsider gains.
    templateX.setAdminPermissions(List.of(group));
    spaceTemplateStorage.updateSpaceTemplate(templateX);

    spaceService.updateSpace(edited(spaceD), spaceA.getSpaceId(), null, OUTSIDER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  // A refused parent changes nothing

  public void testParentTheUserMayNotUseIsRefusedAndNothingSaved() throws Exception { // NOSONAR
    // The outsider is neither a member of A nor an administrator of X, so the move is refused with
    // SUBSPACES_PERMISSIONS.
    assertRefused(Code.SUBSPACES_PERMISSIONS, spaceD, spaceA.getSpaceId(), OUTSIDER);
    assertEquals(0L, storedParent(spaceD));
  }

  // The space or one of its descendants may not become its own parent

  public void testTheSpaceAndItsDescendantsAreRefusedAsItsParent() throws Exception { // NOSONAR
    // Each case names A or a space below it: A itself, its child B and its grandchild C, so every
    // one would close a loop.
    assertRefused(Code.SUBSPACES_INVALID_PARENT, spaceA, spaceA.getSpaceId(), MANAGER); // itself
    assertRefused(Code.SUBSPACES_INVALID_PARENT, spaceA, spaceB.getSpaceId(), MANAGER); // its child
    assertRefused(Code.SUBSPACES_INVALID_PARENT, spaceA, spaceC.getSpaceId(), MANAGER); // its grandchild
    // After three refusals A is still a root, so none of them wrote a parent.
    assertEquals(0L, storedParent(spaceA));
  }

  // The walk over the ancestors ends on a cycle already in the tree

  public void testAStoredCycleEndsTheWalk() throws Exception {
    // A stored cycle D > E > D
    setStoredParent(spaceD, spaceE.getSpaceId());
    // The cycle is written with setStoredParent, bypassing the service, which would otherwise
    // refuse it.
    setStoredParent(spaceE, spaceD.getSpaceId());
    // Moving A under D walks D's ancestors, E and then D again; A is not among them, so the walk
    // must stop on the repeat and allow the move.
    spaceService.updateSpace(edited(spaceA), spaceD.getSpaceId(), null, MANAGER);
    assertEquals(spaceD.getSpaceId(), storedParent(spaceA));
  }

  // A space of a subspace template requires a parent

  public void testDetachingASpaceOfASubspaceTemplateIsRefused() throws Exception {
    // K uses the child template and is refused with SUBSPACES_PARENT_REQUIRED when asked to become
    // a root.
    assertRefused(Code.SUBSPACES_PARENT_REQUIRED, subspaceK, -1L, MANAGER);
    assertEquals(spaceA.getSpaceId(), storedParent(subspaceK));
  }

  // The storage checks the expected parent again when it saves

  public void testAParentChangedSinceTheDecisionIsAConcurrentUpdate() throws Exception {
    // The change expects A as the stored parent, which D does not have
    SpaceStorageException refusal = Assert.assertThrows(SpaceStorageException.class,
                                                        () -> spaceStorage.saveSpace(edited(spaceD),
                                                                                     new SpaceParentChange(spaceA.getSpaceId(),
                                                                                                           spaceE.getSpaceId())));
    assertEquals(Type.CONCURRENT_UPDATE, refusal.getType());
    // Both the parent and the description are unchanged, so the failed parent check also kept the
    // rest of the save from being written.
    assertEquals(0L, storedParent(spaceD));
    assertEquals(KEPT_DESCRIPTION, storedDescription(spaceD));
  }

  public void testAParentGoneSinceTheDecisionIsRefusedAndNothingSaved() throws Exception { // NOSONAR
    // A parent that does not exist fails as a plain storage error, with
    // nothing saved
    SpaceStorageException refusal = Assert.assertThrows(SpaceStorageException.class,
                                                        () -> spaceStorage.saveSpace(edited(spaceD),
                                                                                     new SpaceParentChange(0L, Long.MAX_VALUE)));
    assertEquals(Type.FAILED_TO_SAVE_SPACE, refusal.getType());
    assertEquals(0L, storedParent(spaceD));
    assertEquals(KEPT_DESCRIPTION, storedDescription(spaceD));
  }

  public void testTheParentACachedSpaceCarriesIsNeverWritten() throws Exception { // NOSONAR
    // Loads D into the service view while it is still a root, before its parent is changed behind
    // it.
    Space cachedSpaceD = spaceService.getSpaceById(spaceD.getId());
    // A missing parent is read as 0, so this checks that the loaded D has no parent.
    assertEquals(0L, cachedSpaceD.getParentSpaceId() == null ? 0L : cachedSpaceD.getParentSpaceId());
    // From here the stored parent is A while the service view of D still shows none.
    setStoredParent(spaceD, spaceA.getSpaceId());

    // Both update paths save a space carrying the stale cached parent id, the
    // stored parent is kept
    spaceService.updateSpace(spaceService.getSpaceById(spaceD.getId()), null, null, MANAGER);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));

    // Saving directly through the storage with false as the second argument must keep the stored
    // parent A as well.
    spaceStorage.saveSpace(spaceService.getSpaceById(spaceD.getId()), false);
    assertEquals(spaceA.getSpaceId(), storedParent(spaceD));
  }

  public void testTheWalkReadsTheStoredParentsNeverTheCachedOnes() throws Exception { // NOSONAR
    // E's cached parent is absent while its stored parent is D: the cycle is
    // found from the stored rows
    Space cachedSpaceE = spaceService.getSpaceById(spaceE.getId());
    // Confirms the service view of E has no parent before the stored row is changed.
    assertNull(cachedSpaceE.getParentSpaceId());
    setStoredParent(spaceE, spaceD.getSpaceId());
    // Moving D under E would close the loop D > E > D only through E's stored parent, so the
    // refusal proves the walk reads rows, not the cache.
    assertRefused(Code.SUBSPACES_INVALID_PARENT, spaceD, spaceE.getSpaceId(), MANAGER);
    assertEquals(0L, storedParent(spaceD));
  }

  // The upfront check refuses exactly as the update would and writes nothing

  public void testTheCheckRefusesAsTheUpdateAndWritesNothing() throws Exception { // NOSONAR
    // Each case below matches a refusal already shown for updateSpace, with the same code.
    assertCheckRefused(Code.SUBSPACES_INVALID_PARENT, spaceA, spaceA.getSpaceId(), MANAGER); // itself
    assertCheckRefused(Code.SUBSPACES_INVALID_PARENT, spaceA, spaceC.getSpaceId(), MANAGER); // a descendant
    assertCheckRefused(Code.SUBSPACES_PERMISSIONS, spaceD, spaceA.getSpaceId(), OUTSIDER);   // parent refused
    assertCheckRefused(Code.SUBSPACES_PARENT_REQUIRED, subspaceK, -1L, MANAGER);             // detach on a subspace template
    // Confirms E's service view has no parent, so the next refusal can only come from the stored
    // row.
    assertNull(spaceService.getSpaceById(spaceE.getId()).getParentSpaceId());

    // The walk reads the stored parents, as the update would
    setStoredParent(spaceE, spaceD.getSpaceId());
    assertCheckRefused(Code.SUBSPACES_INVALID_PARENT, spaceD, spaceE.getSpaceId(), MANAGER);

    // Allowed moves pass the check and are not executed
    spaceService.checkSpaceParentChange(spaceService.getSpaceById(spaceB.getId()), spaceE.getSpaceId(), MANAGER);
    // A null parent is no change, so even the outsider passes.
    spaceService.checkSpaceParentChange(spaceService.getSpaceById(spaceB.getId()), null, OUTSIDER);
    // B still has A as its stored parent after both passing checks, so the check runs a move but
    // never writes it.
    assertEquals(spaceA.getSpaceId(), storedParent(spaceB));
  }

  // Lock failures are simulated on a spied DAO given to a storage of its own

  public void testALockNotGrantedIsAConcurrentUpdateAndStoresNothing() throws Exception { // NOSONAR
    // The spy wraps the real DAO, so every call not stubbed below still reaches the database.
    SpaceDAO lockingDAO = spy(spaceDAO);
    // Locking D's row times out, which every edit of D below reaches.
    doThrow(new LockTimeoutException("lock wait")).when(lockingDAO).findForUpdate(spaceD.getSpaceId());
    // Looking up A's parent under a lock fails with a deadlock, which moves through A's branch
    // reach.
    doThrow(new PessimisticLockException("deadlock")).when(lockingDAO).findParentSpaceIdForUpdate(spaceA.getSpaceId());
    // Built by hand around the spy, so the failures stay in this storage and the container's
    // spaceStorage used by the helpers is untouched.
    SpaceStorage storage = new SpaceStorage(lockingDAO,
                                            getService(SpaceMemberDAO.class),
                                            getService(IdentityStorage.class),
                                            getService(IdentityDAO.class),
                                            getService(ActivityDAO.class),
                                            getService(SpaceExternalInvitationDAO.class),
                                            getService(FavoriteService.class),
                                            getService(RemindPasswordTokenService.class));

    // A lock not granted is a concurrent update in every editing path
    assertConcurrentUpdate(() -> storage.saveSpace(edited(spaceD), new SpaceParentChange(0L, spaceE.getSpaceId())));
    assertConcurrentUpdate(() -> storage.renameSpace(edited(spaceD)));
    // The settings change turns on a document access flag, later checked to be still off.
    assertConcurrentUpdate(() -> storage.applySettingsChange(spaceD.getSpaceId(),
                                                             new SpaceSettingsChange(Map.of("melbetro.documents.limitAccessManagement",
                                                                                            "true"))));
    // Adds the member status for MEMBER in D, later checked to be still absent.
    assertConcurrentUpdate(() -> storage.changeMembership(spaceD.getSpaceId(),
                                                         MEMBER,
                                                         MembershipChange.of(Set.of(SpaceMembershipStatus.MEMBER),
                                                                             Set.of())));
    assertConcurrentUpdate(() -> storage.ignoreSpace(spaceD.getId(), MEMBER));

    // Locking the ancestors of the new parent fails as well
    assertConcurrentUpdate(() -> storage.saveSpace(edited(spaceE), new SpaceParentChange(0L, spaceB.getSpaceId())));

    // Read back through the container storage, these checks show none of the refused edits left
    // anything stored.
    assertEquals(KEPT_DESCRIPTION, storedDescription(spaceD));
    assertEquals(KEPT_DESCRIPTION, storedDescription(spaceE));
    assertEquals(0L, storedParent(spaceE));
    assertFalse(spaceSecurityService().getSettings(spaceD.getSpaceId()).isLimitAccessManagementOn());
    assertTrue(spaceStorage.getMemberStatuses(spaceD.getSpaceId(), MEMBER).isEmpty());
  }

  public void testTwoUpdatesNamingEachOtherStoreNoCycle() throws Exception { // NOSONAR
    // Each move alone is valid, together they would store a cycle
    List<Throwable> failures = runConcurrently(() -> spaceService.updateSpace(edited(spaceD), spaceE.getSpaceId(), null, MANAGER),
                                               () -> spaceService.updateSpace(edited(spaceE), spaceD.getSpaceId(), null, MANAGER));

    // Exactly one update fails, either on the cycle or on a lock, and no cycle
    // is stored
    assertEquals(1, failures.size());
    Throwable failure = failures.get(0);
    // The instanceof test with && binds tighter than ||, so a failure passes if it is a cycle
    // refusal or any lock failure in its cause chain.
    assertTrue(String.valueOf(failure),
               failure instanceof SpaceException spaceException
               && spaceException.getCode() == Code.SUBSPACES_INVALID_PARENT
               || isLockFailure(failure));
    // Only both spaces naming each other counts as a cycle; one move succeeding leaves one stored
    // parent and is accepted.
    assertFalse(storedParent(spaceD) == spaceE.getSpaceId() && storedParent(spaceE) == spaceD.getSpaceId());
  }

  /**
   * Every locking path must fail with a storage exception of type CONCURRENT_UPDATE, not with the
   * raw lock exception.
   */
  private void assertConcurrentUpdate(ThrowingRunnable write) {
    SpaceStorageException refusal = Assert.assertThrows(SpaceStorageException.class, write::run);
    assertEquals(Type.CONCURRENT_UPDATE, refusal.getType());
  }

  private SpaceSecurityService spaceSecurityService() {
    return getService(SpaceSecurityService.class);
  }

  /**
   * Checks refuse on the space loaded through the service, with the same code updateSpace gives,
   * and the stored parent read before and after must match.
   */
  private void assertCheckRefused(Code code, Space space, long requestedParentSpaceId, String username) throws Exception {
    long storedParent = storedParent(space);
    SpaceException refusal = Assert.assertThrows(SpaceException.class,
                                                 () -> spaceService.checkSpaceParentChange(spaceService.getSpaceById(space.getId()),
                                                                                           requestedParentSpaceId,
                                                                                           username));
    assertEquals(code, refusal.getCode());
    assertEquals(storedParent, storedParent(space));
  }

  /**
   * Also asserts the stored description is still the seeded one, so the refusal blocked the
   * description edit made by edited() as well.
   */
  private void assertRefused(Code code, Space space, long requestedParentSpaceId, String username) {
    SpaceException refusal = Assert.assertThrows(SpaceException.class,
                                                 () -> spaceService.updateSpace(edited(space), requestedParentSpaceId, null, username));
    assertEquals(code, refusal.getCode());
    assertEquals(KEPT_DESCRIPTION, storedDescription(space));
  }

  // Loads the space and changes its description, never its parent

  private Space edited(Space space) {
    // Loaded through the service, so the result carries whatever parent that view holds, which may
    // differ from the stored one.
    Space edited = spaceService.getSpaceById(space.getId());
    edited.setDescription("changed by the request");
    return edited;
  }

  private long storedParent(Space space) throws Exception {
    // Starting a new transaction first makes the read see what earlier steps committed; tests
    // expect 0 for a root.
    restartTransaction();
    return spaceStorage.getCommittedParentSpaceId(space.getSpaceId());
  }

  private String storedDescription(Space space) {
    restartTransaction();
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    // getSingleResult throws when no row has the id, so this fails loudly on a missing space.
    return (String) entityManager.createQuery("SELECT sp.description FROM SocSpaceEntity sp WHERE sp.id = :id")
                                 .setParameter("id", space.getSpaceId())
                                 .getSingleResult();
  }

  private void setStoredParent(Space space, Long parentSpaceId) {
    // Restarting before and after makes the write land on committed rows and be committed before
    // the next step reads them.
    restartTransaction();
    SpaceEntity entity = spaceDAO.find(space.getSpaceId());
    entity.setParentSpaceId(parentSpaceId);
    // Goes through the DAO, so the service's view of the space is not updated and stays stale.
    spaceDAO.update(entity);
    restartTransaction();
  }

  // Seeds a space directly through the storage, managed by the manager

  private Space saveSpace(String displayName, SpaceTemplate template, Long parentSpaceId) {
    Space space = new Space();
    space.setDisplayName(displayName);
    // The names are derived from the display name, for example "Space A" gives pretty name
    // space_a, group /spaces/space_a and URL space_a.
    space.setPrettyName(displayName.replace(' ', '_').toLowerCase());
    space.setRegistration("open");
    space.setDescription(KEPT_DESCRIPTION);
    space.setVisibility("public");
    space.setTemplateId(template.getId());
    space.setGroupId("/spaces/" + space.getPrettyName());
    space.setUrl(space.getPrettyName());
    space.setManagers(new String[] { MANAGER });
    space.setMembers(new String[] { MANAGER });
    space.setInvitedUsers(new String[0]);
    space.setPendingUsers(new String[0]);
    // The parent goes straight to the storage, so no permission check applies; a null parent saves
    // a root.
    return spaceStorage.saveSpace(space, parentSpaceId, true);
  }

  // Uses the first template as X, making sure a row with its ID exists
  private SpaceTemplate useDefaultTemplateAsTemplateX() {
    SpaceTemplate template = spaceTemplateStorage.getSpaceTemplates(Pageable.unpaged()).getFirst();
    // A DAO built with new, outside the container, working on the template entity table through
    // its own entity manager.
    SpaceTemplateDAO dao = new SpaceTemplateDAO();
    // Rows are added only when no template row has the first template's id, so that the update
    // below has a row to write to.
    if (dao.find(template.getId()) == null) {
      // Create rows until the template's ID is reached
      SpaceTemplateEntity entity = EntityMapper.toEntity(template);
      // Each pass maps a fresh entity with a null id, since the entity just created is now managed
      // and holds its generated id.
      entity.setId(null);
      // Stops once a generated id is at least the template's; for a template id of 3 on an empty
      // table, rows with ids 1, 2 and 3 are created, assuming ids are handed out in order.
      while (dao.create(entity).getId() < template.getId()) {
        entity = EntityMapper.toEntity(template);
        entity.setId(null);
      }
      // Commits the created rows before the template storage updates them.
      restartTransaction();
    }
    // With no allowed subspace templates and a limit of 0 the template starts neutral; setUp then
    // grants its subspaces through allow().
    template.setAllowedSubspaceTemplates(null);
    template.setPermissions(List.of("Everyone"));
    template.setSubspacesMaxLimit(0);
    return spaceTemplateStorage.updateSpaceTemplate(template);
  }

  private void allow(SpaceTemplate template, SpaceTemplate... subspaceTemplates) {
    // Replaces the whole allowed list rather than adding to it; each entry is the id followed by
    // ":0", so a template with id 7 becomes "7:0".
    template.setAllowedSubspaceTemplates(Arrays.stream(subspaceTemplates).map(t -> t.getId() + ":0").toList());
    spaceTemplateStorage.updateSpaceTemplate(template);
  }

  private SpaceTemplate createTemplate() {
    // Each new template copies the first listed one, then clears its allowed subspaces and sets
    // the limit to 0 before saving.
    SpaceTemplate template = spaceTemplateStorage.getSpaceTemplates(Pageable.unpaged()).getFirst();
    SpaceTemplateEntity entity = EntityMapper.toEntity(template);
    entity.setId(null);
    entity.setAllowedSubspaceTemplates(null);
    entity.setSubspacesMaxLimit(0);
    // Saving through the DAO gives the copy its own generated id, which the mapped model keeps.
    SpaceTemplate child = EntityMapper.fromEntity(new SpaceTemplateDAO().create(entity));
    // Commits the new row before the template storage takes over.
    restartTransaction();
    child.setPermissions(List.of("Everyone"));
    // The template returned by the storage is the one kept in the fields, so tearDown deletes it
    // by its id.
    return spaceTemplateStorage.createSpaceTemplate(child);
  }

  // Runs both tasks at once, each in its own request, under lock based
  // transaction control, and returns their failures

  private List<Throwable> runConcurrently(ThrowingRunnable first, ThrowingRunnable second) throws Exception {
    // The database switches to lock-based transaction control for the race, so conflicting writers
    // block on row locks instead of working on separate snapshots.
    setTransactionControl("LOCKS");
    try {
      // Read on the test thread, since worker threads have no current container of their own.
      ExoContainer container = getContainer();
      // One count that both workers wait on, so both start their requests as close together as
      // possible.
      CountDownLatch start = new CountDownLatch(1);
      ExecutorService executor = Executors.newFixedThreadPool(2);
      List<Throwable> failures = new ArrayList<>();
      try {
        List<Future<Throwable>> futures = new ArrayList<>();
        for (ThrowingRunnable task : List.of(first, second)) {
          // Returns the failure instead of throwing it, so the future yields either null or the
          // Throwable and both results are always read.
          futures.add(executor.submit(() -> {
            ExoContainerContext.setCurrentContainer(container);
            start.await();
            // Each worker opens its own request, so each update runs in its own transaction and
            // entity manager; ending it in finally also runs on failure.
            RequestLifeCycle.begin(container);
            try {
              task.run();
              return null;
            } catch (Throwable e) {
              return e;
            } finally {
              RequestLifeCycle.end();
            }
          }));
        }
        // Released only after both tasks are submitted, so neither starts before the other is
        // queued.
        start.countDown();
        for (Future<Throwable> future : futures) {
          // Results are read in submission order; a task still running after 60 seconds makes get
          // throw a TimeoutException out of this method.
          Throwable failure = future.get(60, TimeUnit.SECONDS);
          if (failure != null) {
            failures.add(failure);
          }
        }
      } finally {
        // Interrupts any worker still running, so a stuck task does not keep the pool alive.
        executor.shutdownNow();
      }
      return failures;
    } finally {
      // Runs even when a task failed or timed out, so later tests run under the MVCC mode again.
      setTransactionControl("MVCC");
    }
  }

  // Switches the database wide transaction control mode
  private void setTransactionControl(String mode) {
    // Ends the test's transaction first, so the mode change is not mixed with pending writes.
    restartTransaction();
    EntityManager entityManager = getService(EntityManagerService.class).getEntityManager();
    // Remembers whether a transaction was already open, to reopen one afterwards and leave the
    // caller as it was.
    boolean active = entityManager.getTransaction().isActive();
    if (!active) {
      entityManager.getTransaction().begin();
    }
    // Runs the mode change as native SQL inside its own committed transaction; callers pass only
    // the two fixed modes LOCKS and MVCC.
    entityManager.createNativeQuery("SET DATABASE TRANSACTION CONTROL " + mode).executeUpdate();
    entityManager.getTransaction().commit();
    if (active) {
      entityManager.getTransaction().begin();
    }
  }

  private static boolean isLockFailure(Throwable failure) {
    // Walks the cause chain and stops at a cause that is its own cause, which would otherwise loop
    // forever.
    for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
      // A raw JPA lock exception counts, and so does a storage exception of type
      // CONCURRENT_UPDATE.
      if (cause instanceof LockTimeoutException
          || cause instanceof PessimisticLockException
          || (cause instanceof SpaceStorageException storageException
              && storageException.getType() == Type.CONCURRENT_UPDATE)) {
        return true;
      }
    }
    return false;
  }

  @FunctionalInterface
  private interface ThrowingRunnable {
    void run() throws Exception;
  }

  /**
   * A plain generic JPA DAO for template rows, created with new where needed, so the tests can
   * write template rows with generated ids directly.
   */
  public static class SpaceTemplateDAO extends GenericDAOJPAImpl<SpaceTemplateEntity, Long> {
  }
}
