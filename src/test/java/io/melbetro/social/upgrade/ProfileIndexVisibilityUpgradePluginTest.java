/*
 * Unit tests for ProfileIndexVisibilityUpgradePlugin expect two passes: reindexing the profiles of
 * users who hide at least one profile property, and unindexing the profiles of disabled users. The
 * plugin is wrapped in a Mockito spy, so its selection and unindex steps can be routed to their
 * do* methods and also called directly. Paging is driven by stubs of getIdsByProviderAfterId and
 * getDisabledIdsByProviderAfterId with a page size of 200. Unindexing rechecks each user through
 * identityDAO.find, and the tests pin down how it counts, how it skips re-enabled users and how it
 * survives a failure on one user.
 */
package io.melbetro.social.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProfileIndexVisibilityUpgradePluginTest {

  @Mock
  private SettingService           settingService;

  @Mock
  private ProfilePropertyService   profilePropertyService;

  @Mock
  private IndexingService          indexingService;

  @Mock
  private IdentityDAO              identityDAO;

  private ProfileIndexVisibilityUpgradePlugin plugin;

  @Before
  public void setUp() {
    InitParams initParams = new InitParams();
    // The product group id is the only init parameter set, and the plugin is built with it before
    // being wrapped in the spy.
    ValueParam groupId = new ValueParam();
    groupId.setName("product.group.id");
    groupId.setValue("org.welvelix.social");
    initParams.addParameter(groupId);
    // The spy keeps the real plugin code but lets setUp replace single methods; calls the plugin
    // makes on itself also go through the spy, so the redirects apply inside processUpgrade.
    plugin = spy(new ProfileIndexVisibilityUpgradePlugin(initParams,
                                                         settingService,
                                                         profilePropertyService,
                                                         indexingService,
                                                         identityDAO));
    // These methods are redirected to their do* implementations so that they
    // run directly within the test.
    lenient().doAnswer(invocation -> plugin.doSelectUsersHidingValues()).when(plugin).selectUsersHidingValues();
    // These stubs are lenient because tests that call a do* method directly never trigger the
    // redirects, and the strict runner would otherwise report them as unused.
    lenient().doAnswer(invocation -> plugin.doSelectDisabledUsers()).when(plugin).selectDisabledUsers();
    // The list argument is handed on unchanged, so the redirected call unindexes the same users
    // that the selection step returned.
    lenient().doAnswer(invocation -> plugin.doUnindexDisabledProfiles(invocation.getArgument(0)))
             .when(plugin)
             .unindexDisabledProfiles(anyList());
  }

  @Test
  public void testOnlyUsersHidingAValueAreReindexed() {
    // This page holds two ids, fewer than 200, and no later page is stubbed; any further request
    // falls back to the mock's default empty list.
    when(identityDAO.getIdsByProviderAfterId("organization", 0l, 200)).thenReturn(List.of(11l, 12l));

    // User 11 hides a value, user 12 hides nothing and must be skipped.
    when(profilePropertyService.getHiddenProfilePropertyIds(11l)).thenReturn(new ArrayList<>(List.of(5L)));
    when(profilePropertyService.getHiddenProfilePropertyIds(12l)).thenReturn(new ArrayList<>());
    // No currently disabled users.
    when(identityDAO.getDisabledIdsByProviderAfterId("organization", 0l, 200)).thenReturn(List.of());

    // With no disabled users, the unindex step has nothing to do, so only reindex calls are
    // checked.
    plugin.processUpgrade("7.2.0", "7.3.0");

    verify(indexingService).reindex("profile", "11");
    verify(indexingService, never()).reindex("profile", "12");
  }

  @Test
  public void testUsersHidingAValueAreReadOnEveryPage() {
    // The first page is full with 200 ids, of which only 7 hides a value; the other ids get
    // Mockito's default empty list from getHiddenProfilePropertyIds.
    List<Long> firstPage = new ArrayList<>();
    for (long id = 1; id <= 200; id++) {
      firstPage.add(id);
    }
    when(identityDAO.getIdsByProviderAfterId("organization", 0l, 200)).thenReturn(firstPage);
    // The second page is requested after 200, the last id of the full first page.
    when(identityDAO.getIdsByProviderAfterId("organization", 200L, 200)).thenReturn(List.of(431l));
    when(profilePropertyService.getHiddenProfilePropertyIds(7l)).thenReturn(new ArrayList<>(List.of(5L)));
    when(profilePropertyService.getHiddenProfilePropertyIds(431l)).thenReturn(new ArrayList<>(List.of(5L)));

    // Users hiding a value are collected from both pages.
    assertEquals(List.of(7l, 431l), plugin.doSelectUsersHidingValues());
  }

  @Test
  public void testDisabledUserIsUnindexed() {
    // The entity comes back disabled, so the user is still disabled when the unindex runs and is
    // counted.
    when(identityDAO.find(21L)).thenReturn(identity(false));

    // The returned count is the number of profiles actually unindexed, here 1.
    assertEquals(1, plugin.doUnindexDisabledProfiles(List.of(21l)));
    verify(indexingService).unindex("profile", "21");
  }

  @Test
  public void testUserEnabledAgainSinceTheSelectionStaysIndexed() {
    // The identity was disabled at selection time, but was re-enabled since
    // then. Unindexing it would wrongly remove an active profile from the
    // index.
    when(identityDAO.find(21L)).thenReturn(identity(true));

    // The re-enabled user is neither unindexed nor counted, so the count is 0.
    assertEquals(0, plugin.doUnindexDisabledProfiles(List.of(21l)));
    verify(indexingService, never()).unindex(anyString(), anyString());
  }

  @Test
  public void testUserWhoseStateCannotBeReadStaysIndexedAndTheBatchGoesOn() {
    // Reading user 21 fails, which must leave it indexed without stopping the loop over the
    // remaining ids.
    when(identityDAO.find(21L)).thenThrow(new IllegalStateException("database unavailable"));
    when(identityDAO.find(22L)).thenReturn(identity(false));

    // Only user 22 is unindexed, so the count is 1 out of the 2 ids passed.
    assertEquals(1, plugin.doUnindexDisabledProfiles(List.of(21l, 22l)));
    // The failure must stay at the user level and must not prevent from
    // processing the users that follow.
    verify(indexingService, never()).unindex("profile", "21");
    verify(indexingService).unindex("profile", "22");
  }

  @Test
  public void testDisabledUsersAreReadPageByPage() {
    List<Long> firstPage = new ArrayList<>();
    for (long id = 1; id <= 200; id++) {
      firstPage.add(id);
    }
    when(identityDAO.getDisabledIdsByProviderAfterId("organization", 0l, 200)).thenReturn(firstPage);
    // The second request starts after id 200, the last id of the full first page, and returns the
    // single id 500.
    when(identityDAO.getDisabledIdsByProviderAfterId("organization", 200L, 200)).thenReturn(List.of(500l));

    // 200 is a full page, so a second page is read to get the remaining users.
    List<Long> disabledUsers = plugin.doSelectDisabledUsers();

    // The 200 ids of the first page plus 500 from the second page make 201, kept in page order.
    assertEquals(201, disabledUsers.size());
    assertEquals(Long.valueOf(500l), disabledUsers.getLast());
  }

  /**
   * Builds an IdentityEntity with only its enabled flag set, the field the unindex tests vary.
   */
  private static IdentityEntity identity(boolean enabled) {
    IdentityEntity identity = new IdentityEntity();
    identity.setEnabled(enabled);
    return identity;
  }

}
