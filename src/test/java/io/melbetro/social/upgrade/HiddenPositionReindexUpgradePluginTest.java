/*
 * Unit tests drive HiddenPositionReindexUpgradePlugin.processUpgrade against Mockito mocks of the
 * profile property service, the identity DAO, the identity manager and the indexing service, then
 * check which profile documents get reindexed. The main test stubs four things: the lookup of the
 * position setting, a paged scan of organization identity ids, each identity's hidden property ids
 * and its enabled flag. The other two tests cut that path short, one with no position setting and
 * one with a failing first page. The strict MockitoJUnitRunner fails a test on stubs that go
 * unused unless they are marked lenient.
 */
package io.melbetro.social.upgrade;

import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class HiddenPositionReindexUpgradePluginTest {

  /**
   * Page size the plugin is expected to pass to getIdsByProviderAfterId; a request with another
   * size would not match any stub and would get the mock's default empty list.
   */
  private static final int         BATCH_SIZE           = 250;

  /**
   * Id given to the position setting; only identities whose hidden ids contain this value are
   * expected to be reindexed.
   */
  private static final long        POSITION_SETTING_ID  = 5;

  /**
   * Id of an unrelated hidden property, used to check that hiding something else does not trigger
   * a reindex.
   */
  private static final long        OTHER_SETTING_ID     = 9;

  @Mock
  private ProfilePropertyService   profilePropertyService;

  @Mock
  private IdentityDAO              identityDAO;

  @Mock
  private IdentityManager          identityManager;

  @Mock
  private IndexingService          indexingService;

  private HiddenPositionReindexUpgradePlugin plugin;

  @Before
  public void setUp() {
    // An empty InitParams is passed, so none of these tests supply plugin parameters.
    plugin = new HiddenPositionReindexUpgradePlugin(new InitParams(),
                                                    profilePropertyService,
                                                    identityDAO,
                                                    identityManager,
                                                    indexingService);
  }

  @Test
  public void testReindexesOnlyTheIndexedUsersWhoHidTheirPosition() {
    // The setting carries the id that the plugin is expected to compare with each identity's
    // hidden property ids.
    ProfilePropertySetting positionSetting = new ProfilePropertySetting();
    positionSetting.setId(POSITION_SETTING_ID);
    positionSetting.setPropertyName("position");
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(positionSetting);

    // Identities are scanned 250 at a time, in id order.
    when(identityDAO.getIdsByProviderAfterId("organization", 0, BATCH_SIZE))
                                                                            .thenReturn(List.of(1L, 2L, 3L));
    // The cursor is the last id of the previous page: the first page ends at 3, so the next
    // request starts after 3, and the page ending at 6 leads to a request after 6.
    when(identityDAO.getIdsByProviderAfterId("organization", 3L, BATCH_SIZE))
                                                                             .thenReturn(List.of(4L, 6L));
    // An empty page after id 6 is expected to end the scan.
    when(identityDAO.getIdsByProviderAfterId("organization", 6L, BATCH_SIZE)).thenReturn(List.of());

    // Only an identity whose hidden profile fields include the position is
    // re-indexed, and only if the identity is enabled.
    // Identity 1 : enabled and hides the position -> re-index.
    // Identity 2 : hides another property -> nothing to do.
    // Identity 3 : nothing hidden -> nothing to do.
    // Identity 4 : hides the position but disabled -> nothing to do.
    // Identity 6 : enabled and hides the position -> re-index.
    when(profilePropertyService.getHiddenProfilePropertyIds(1L)).thenReturn(List.of(POSITION_SETTING_ID));
    when(profilePropertyService.getHiddenProfilePropertyIds(2L)).thenReturn(List.of(OTHER_SETTING_ID));
    when(profilePropertyService.getHiddenProfilePropertyIds(3L)).thenReturn(List.of());
    when(profilePropertyService.getHiddenProfilePropertyIds(4L)).thenReturn(List.of(POSITION_SETTING_ID));
    when(profilePropertyService.getHiddenProfilePropertyIds(6L)).thenReturn(List.of(OTHER_SETTING_ID, POSITION_SETTING_ID));
    // Identities 1, 4 and 6 hide the position, so their enabled flag is read; 4 is disabled and
    // must be skipped.
    when(identityManager.getIdentity(1L)).thenReturn(identity("1", true));
    when(identityManager.getIdentity(4L)).thenReturn(identity("4", false));
    when(identityManager.getIdentity(6L)).thenReturn(identity("6", true));
    // Identities 2 and 3 do not hide the position, so the plugin may never look them up; lenient
    // stops the strict runner from failing on these unused stubs.
    lenient().when(identityManager.getIdentity(2L)).thenReturn(identity("2", true));
    lenient().when(identityManager.getIdentity(3L)).thenReturn(identity("3", true));

    // No stub depends on the version arguments, so the outcome does not depend on them either.
    plugin.processUpgrade("7.2.0", "7.3.0");

    // Only 1 and 6 pass both checks, position hidden and identity enabled.
    verify(indexingService).reindex("profile", "1");
    verify(indexingService).reindex("profile", "6");
    verify(indexingService, never()).reindex("profile", "2");
    verify(indexingService, never()).reindex("profile", "3");
    verify(indexingService, never()).reindex("profile", "4");
  }

  @Test
  public void testWithoutAPositionPropertyNothingIsReindexed() {
    // A missing position setting must stop the upgrade before any identity page is requested.
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(null);

    plugin.processUpgrade("7.2.0", "7.3.0");

    // anyString, anyLong and anyInt make this check hold for any provider, cursor and page size.
    verify(identityDAO, never()).getIdsByProviderAfterId(anyString(), anyLong(), anyInt());
    verifyNoInteractions(indexingService);
  }

  @Test
  public void testFailurePropagatesSoThatTheUpgradeIsAttemptedAgain() {
    ProfilePropertySetting positionSetting = new ProfilePropertySetting();
    positionSetting.setId(POSITION_SETTING_ID);
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(positionSetting);
    // The store fails on the very first page, before any identity is examined; the test expects
    // the plugin to surface this RuntimeException as an IllegalStateException rather than swallow
    // it.
    when(identityDAO.getIdsByProviderAfterId("organization", 0, BATCH_SIZE))
                                                                            .thenThrow(new RuntimeException("store error"));

    // A propagated failure lets the upgrade be considered as aborted, so that
    // it is attempted again.
    assertThrows(IllegalStateException.class, () -> plugin.processUpgrade("7.2.0", "7.3.0"));
  }

  /**
   * Builds an Identity with only its id and enabled flag set.
   */
  private static Identity identity(String id, boolean enabled) {
    Identity identity = new Identity(id);
    identity.setEnable(enabled);
    return identity;
  }

}
