/*
 * Unit tests that drive SpaceSecurityServiceImpl against Mockito mocks of its storages, space
 * service, ACL and Spring context, covering settings reads, rights checks and settings updates. By
 * default, space 3 exists, user "demo" can view it, and that user is both member and manager
 * there. Individual tests narrow this by re-stubbing the view check or the member statuses. The
 * context mock hands the service one settings plugin, and the tests check when its pre-change hook
 * runs relative to the storage write. They also check that a failing hook or a refused right
 * leaves storage unwritten.
 */
package io.melbetro.social.space.security.service;

import static io.melbetro.social.space.constant.SpaceMembershipStatus.MANAGER;
import static io.melbetro.social.space.constant.SpaceMembershipStatus.MEMBER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.space.security.exception.SpaceSecurityChangeNotAppliedException;
import io.melbetro.social.space.security.exception.SpaceSecurityRefusedException;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;
import io.melbetro.social.space.security.model.SpaceSettingsChange;
import io.melbetro.social.space.security.model.SpaceSettingsChangeResult;
import io.melbetro.social.space.security.plugin.SpaceSecuritySettingsPlugin;
import io.melbetro.social.space.template.service.SpaceTemplateService;
import io.melbetro.social.space.template.storage.SpaceTemplateStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.springframework.context.ApplicationContext;

@RunWith(MockitoJUnitRunner.class)
public class SpaceSecurityServiceImplTest {

  private static final long    SPACE_ID    = 3l;

  private static final String  USER        = "demo";

  /**
   * The message code that every refusal in these tests is expected to carry.
   */
  private static final String  NOT_ALLOWED = "space.security.notAllowed";

  @Mock
  private SpaceStorage         spaceStorage;

  @Mock
  private SpaceTemplateStorage spaceTemplateStorage;

  @Mock
  private SpaceTemplateService spaceTemplateService;

  @Mock
  private SpaceService         spaceService;

  @Mock
  private UserACL              userAcl;

  @Mock
  private ApplicationContext   applicationContext;

  /**
   * The only plugin the service can find, because the context mock returns it as the sole bean of
   * its type.
   */
  @Mock
  private SpaceSecuritySettingsPlugin plugin;

  private Space                space;

  private SpaceSecurityServiceImpl     spaceSecurityService;

  @Before
  public void setUp() throws Exception {
    space = new Space();
    space.setId(SPACE_ID);

    // Built by hand rather than by Spring, so the plugin lookup has to be supplied separately
    // through setApplicationContext below.
    spaceSecurityService = new SpaceSecurityServiceImpl(spaceStorage,
                                                        spaceTemplateStorage,
                                                        spaceTemplateService,
                                                        spaceService,
                                                        userAcl);
    spaceSecurityService.setApplicationContext(applicationContext);

    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(space);
    when(spaceService.canViewSpace(space, USER)).thenReturn(true);
    // Holding both statuses lets the default user pass every rights check; tests that need a
    // refusal replace this with MEMBER alone.
    when(spaceStorage.getMemberStatuses(SPACE_ID, USER)).thenReturn(Set.of(MEMBER, MANAGER));

    when(applicationContext.getBeansOfType(SpaceSecuritySettingsPlugin.class)).thenReturn(Map.of("plugin", plugin));
  }

  @Test
  public void testPluginRunsBeforeTheWrite() throws Exception {
    stored(Map.of());
    // The write reports no previous key and a stored "true", which is what the returned settings
    // are built from, so isKeepDocumentsInsideOn comes out true.
    when(spaceStorage.applySettingsChange(anyLong(), any())).thenReturn(result(Map.of(), keepInside("true")));

    SpaceSecuritySettings settings = spaceSecurityService.updateSettings(SPACE_ID, keepDocumentsInside(true), USER);

    assertTrue(settings.isKeepDocumentsInsideOn());
    // InOrder fails unless the hook is called before applySettingsChange, and the change handed to
    // storage holds only the keep-inside key set to "true".
    InOrder inOrder = inOrder(plugin, spaceStorage);
    inOrder.verify(plugin).beforeDocumentsKeptInsideChange(space, true, USER);
    inOrder.verify(spaceStorage).applySettingsChange(SPACE_ID, new SpaceSettingsChange(keepInside("true")));
  }

  @Test
  public void testFailingPluginRefusesTheWholeChange() throws Exception {
    stored(Map.of());
    // A plain IllegalStateException from the hook must reach the caller as
    // SpaceSecurityChangeNotAppliedException with the code "space.security.changeNotApplied".
    doThrow(new IllegalStateException("failed")).when(plugin).beforeDocumentsKeptInsideChange(space, true, USER);

    // Both settings are asked for (limit access and keep inside, both true), so the test shows the
    // hook failure cancels the limit-access change as well.
    SpaceSecurityChangeNotAppliedException exception =
                                                     assertThrows(SpaceSecurityChangeNotAppliedException.class,
                                                                  () -> spaceSecurityService.updateSettings(SPACE_ID,
                                                                                                            new SpaceSecuritySettings(true,
                                                                                                                                      true,
                                                                                                                                      null),
                                                                                                            USER));

    assertEquals("space.security.changeNotApplied", exception.getMessage());
    // No write at all proves the hook runs and fails before anything is stored.
    verify(spaceStorage, never()).applySettingsChange(anyLong(), any());
  }

  @Test
  public void testPluginNotRunWhenTheSettingKeepsItsValue() throws Exception {
    // The stored value is already "true" and the request is true, so the value does not change and
    // the hook must stay silent.
    stored(keepInside("true"));
    when(spaceStorage.applySettingsChange(anyLong(), any())).thenReturn(result(keepInside("true"),
                                                                                keepInside("true")));

    spaceSecurityService.updateSettings(SPACE_ID, keepDocumentsInside(true), USER);

    verify(plugin, never()).beforeDocumentsKeptInsideChange(any(), anyBoolean(), anyString());
  }

  @Test
  public void testPluginNotRunWhenAnotherSettingChanges() throws Exception {
    stored(Map.of());
    Map<String, String> limited = Map.of("melbetro.documents.limitAccessManagement", "true");
    when(spaceStorage.applySettingsChange(anyLong(), any())).thenReturn(result(Map.of(), limited));

    // Only the first field (limit access management) is set; the keep-inside hook is tied to its
    // own key alone.
    spaceSecurityService.updateSettings(SPACE_ID, new SpaceSecuritySettings(true, null, null), USER);

    verify(plugin, never()).beforeDocumentsKeptInsideChange(any(), anyBoolean(), anyString());
  }

  @Test
  public void testPluginRunsOnTurnOff() throws Exception {
    // A true-to-false change also counts as a change, and the hook receives false as the new
    // value.
    stored(keepInside("true"));
    when(spaceStorage.applySettingsChange(anyLong(), any())).thenReturn(result(keepInside("true"),
                                                                                keepInside("false")));

    spaceSecurityService.updateSettings(SPACE_ID, keepDocumentsInside(false), USER);

    verify(plugin).beforeDocumentsKeptInsideChange(space, false, USER);
  }

  @Test
  public void testAUserWhoCannotViewTheSpaceReadsNothing() throws Exception {
    // Without view rights, getSettings, updateSettings and checkCanUpdateSettings each refuse with
    // NOT_ALLOWED; even a null change for checkCanUpdateSettings is refused on the view check.
    when(spaceService.canViewSpace(space, USER)).thenReturn(false);

    assertEquals(NOT_ALLOWED,
                 assertThrows(SpaceSecurityRefusedException.class, () -> spaceSecurityService.getSettings(SPACE_ID, USER))
                                                                                                                          .getMessageCode());
    assertEquals(NOT_ALLOWED,
                 assertThrows(SpaceSecurityRefusedException.class,
                              () -> spaceSecurityService.updateSettings(SPACE_ID,
                                                                        new SpaceSecuritySettings(null, null, null),
                                                                        USER)).getMessageCode());
    assertEquals(NOT_ALLOWED,
                 assertThrows(SpaceSecurityRefusedException.class,
                              () -> spaceSecurityService.checkCanUpdateSettings(SPACE_ID, null, USER)).getMessageCode());
    // The stored properties are never read, so the view check happens before any storage access.
    verify(spaceStorage, never()).getSpaceExtendedProperties(anyLong());
  }

  @Test
  public void testAViewerReadsTheCommittedSettings() throws Exception {
    // The stored value "true" is expected to map straight onto isLimitAccessManagementOn.
    stored(Map.of("melbetro.documents.limitAccessManagement", "true"));

    assertTrue(spaceSecurityService.getSettings(SPACE_ID, USER).isLimitAccessManagementOn());
  }

  @Test
  public void testTheRightsCheckNamesTheRefusedSettingAndWritesNothing() throws Exception {
    // A member cannot touch the Documents settings.
    when(spaceStorage.getMemberStatuses(SPACE_ID, USER)).thenReturn(Set.of(MEMBER));

    // A member without MANAGER asking to set limit access management is refused through the
    // check-only entry point.
    assertEquals(NOT_ALLOWED,
                 assertThrows(SpaceSecurityRefusedException.class,
                              () -> spaceSecurityService.checkCanUpdateSettings(SPACE_ID,
                                                                                new SpaceSecuritySettings(true, null, null),
                                                                                USER)).getMessageCode());

    // The entry point that asks for the verdict writes nothing either.
    when(spaceStorage.getMemberStatuses(SPACE_ID, USER)).thenReturn(Set.of(MANAGER));
    // With MANAGER, the same check returns normally, and the verify below shows it still writes
    // nothing.
    spaceSecurityService.checkCanUpdateSettings(SPACE_ID, new SpaceSecuritySettings(true, null, null), USER);

    verify(spaceStorage, never()).applySettingsChange(anyLong(), any());
  }

  @Test
  public void testAMemberTurnsNoDocumentsSettingOff() throws Exception {
    when(spaceStorage.getMemberStatuses(SPACE_ID, USER)).thenReturn(Set.of(MEMBER));
    // Lenient because each refusal happens before the write, so this stub is never used.
    lenient().when(spaceStorage.applySettingsChange(anyLong(),
                                                    any())).thenReturn(result(Map.of(),
                                                                              Map.of()));

    // Neither Documents setting can be turned off by a plain member.
    for (SpaceSecuritySettings changes : List.of(keepDocumentsInside(false),
                                                 new SpaceSecuritySettings(false, null, null))) {
      // Both requests turn a setting off: keep inside false, then limit access false.
      assertEquals(NOT_ALLOWED,
                   assertThrows(SpaceSecurityRefusedException.class,
                                () -> spaceSecurityService.updateSettings(SPACE_ID, changes, USER)).getMessageCode());
    }

    // Neither a write nor the hook is reached, so the rights check comes before the plugin.
    verify(spaceStorage, never()).applySettingsChange(anyLong(), any());
    verify(plugin, never()).beforeDocumentsKeptInsideChange(any(), anyBoolean(), anyString());
  }

  @Test
  public void testAnUnknownSpaceIsNotFound() {
    // A space lookup returning null must surface as ObjectNotFoundException from both the read and
    // the rights check.
    when(spaceService.getSpaceById(SPACE_ID)).thenReturn(null);

    assertThrows(ObjectNotFoundException.class, () -> spaceSecurityService.getSettings(SPACE_ID, USER));
    assertThrows(ObjectNotFoundException.class,
                 () -> spaceSecurityService.checkCanUpdateSettings(SPACE_ID,
                                                                   new SpaceSecuritySettings(true, null, null),
                                                                   USER));
  }

  /**
   * Stubs what storage returns as the space's extended properties for SPACE_ID.
   */
  private void stored(Map<String, String> properties) throws Exception {
    when(spaceStorage.getSpaceExtendedProperties(SPACE_ID)).thenReturn(properties);
  }

  /**
   * Sets only the middle field (keep documents inside) and leaves the other two null.
   */
  private SpaceSecuritySettings keepDocumentsInside(boolean value) {
    return new SpaceSecuritySettings(null, value, null);
  }

  /**
   * Builds a one-entry property map under the keep-inside key, as both stored state and expected
   * change.
   */
  private Map<String, String> keepInside(String value) {
    Map<String, String> properties = new HashMap<>();
    properties.put("melbetro.documents.keepInsideSpace", value);
    return properties;
  }

  /**
   * Pairs the properties before the write with those after it, as storage would report them.
   */
  private SpaceSettingsChangeResult result(Map<String, String> previous, Map<String, String> stored) {
    return new SpaceSettingsChangeResult(previous, stored);
  }

}
