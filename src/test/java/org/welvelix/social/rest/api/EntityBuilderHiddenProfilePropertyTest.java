/*
 * Tests that EntityBuilder.buildEntityProfile withholds a property from any viewer who is neither
 * the profile owner nor an administrator, in the position, primary property and secondary property
 * it serializes. It withholds the property when the owner hid it or when its setting is marked not
 * visible. setUp opens a static mock of ExoContainerContext and puts mocks into EntityBuilder's
 * static fields by reflection. It then stubs three property settings and builds a profile for
 * "alice" that holds a position and a team. Each test sets which setting ids are hidden, and
 * buildAs sets the viewer and the administrator flag before building. Because the injected fields
 * are static and shared, tearDown must null them, clear the conversation state and close the
 * static mock after every test.
 */
package org.welvelix.social.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.List;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.rest.entity.ProfileEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * REST serialization of a hidden profile property.
 * <p>Here are the requirements we want to check in this test, regarding the hiding a profile property to other users than
 * the profile owner and the administrators. </p>
 * <ul>
 *   <li>The hidden property is not sent to other users;</li>
 *   <li>The hidden property is sent to the profile owner;</li>
 *   <li>The hidden property is sent to the administrators;</li>
 *   <li>We can select a hidden property to display as a secondary field of the 'User Card'. This hidden property is sent to
 *   the profile owner and to the administrators, but not to other users.</li>
 * </ul>
 */
public class EntityBuilderHiddenProfilePropertyTest
{
  /**
   * Remote id of the profile's identity; the tests treat a viewer whose security identity has this
   * user id as the owner.
   */
  private static final String   OWNER                   = "alice";

  /**
   * Parsed with Long.parseLong into 7L, the key given to getHiddenProfilePropertyIds, so it must
   * stay a numeric string.
   */
  private static final String   OWNER_IDENTITY_ID       = "7";

  /**
   * Id of the position setting; hidePosition returns it as a hidden id, so it must match the
   * setting stubbed for "position".
   */
  private static final long     POSITION_SETTING_ID     = 1L;

  /**
   * Id of the team setting, hidden in one test to check that hiding it does not affect the
   * position.
   */
  private static final long     TEAM_SETTING_ID         = 2L;

  private static final String   POSITION                = "Solution Architect";

  private static final String   TEAM                    = "Core";

  private ProfilePropertyService profilePropertyService;

  private SettingService        settingService;

  private UserACL               userACL;

  private Profile               profile;

  /**
   * A static mock stays registered on the thread until closed; a second mockStatic on the same
   * class in the same thread fails unless tearDown closes it.
   */
  private MockedStatic<ExoContainerContext> containerContext;

  @Before
  public void setUp() throws Exception
  {
    // Opened before anything else, so ExoContainerContext static calls made while building return
    // Mockito defaults instead of reaching a running container.
    containerContext = mockStatic(ExoContainerContext.class);
    profilePropertyService = mock(ProfilePropertyService.class);
    settingService = mock(SettingService.class);
    userACL = mock(UserACL.class);
    // The organization service only provides an empty user handler.
    OrganizationService organizationService = mock(OrganizationService.class);
    UserHandler userHandler = mock(UserHandler.class);
    // The user handler is left unstubbed, so every call on it returns Mockito defaults.
    when(organizationService.getUserHandler()).thenReturn(userHandler);

    // EntityBuilder holds its dependencies as static fields. Inject them here so the builder can be used outside of a
    // running container.
    setStaticField("profilePropertyService", profilePropertyService);
    setStaticField("settingService", settingService);
    setStaticField("userACL", userACL);
    setStaticField("organizationService", organizationService);

    // The profile settings the serializer resolves, by property name.
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(setting(POSITION_SETTING_ID, "position"));
    when(profilePropertyService.getProfileSettingByName("team")).thenReturn(setting(TEAM_SETTING_ID, "team"));
    // The city setting exists, but the profile below holds no city value.
    when(profilePropertyService.getProfileSettingByName("city")).thenReturn(setting(3L, "city"));

    Identity identity = new Identity(OWNER_IDENTITY_ID);
    identity.setRemoteId(OWNER);
    profile = new Profile(identity);
    profile.setProperty("position", POSITION);
    profile.setProperty("team", TEAM);
  }

  @After
  public void tearDown() throws Exception
  {
    // Nulling the static fields keeps these mocks from leaking into later tests that use
    // EntityBuilder.
    setStaticField("profilePropertyService", null);
    setStaticField("settingService", null);
    setStaticField("userACL", null);
    setStaticField("organizationService", null);
    // Reset the current conversation state.
    ConversationState.setCurrent(null);
    // Deregisters the static mock of ExoContainerContext from this thread.
    containerContext.close();
  }

  @Test
  public void testHiddenPositionIsNotSentToAnotherUser()
  {
    hidePosition();

    // "bob" is neither the owner nor an administrator.
    ProfileEntity profileEntity = buildAs("bob", false);

    assertNull("The hidden position must not be sent to another user", profileEntity.getPosition());
    // A withheld primary property is serialized as an empty string, not null, while getPosition is
    // null.
    assertEquals("The main detail must not be leaked either", "", profileEntity.getPrimaryProperty());
    // With no card field setting stubbed, the test expects the visible team as the secondary
    // property.
    assertEquals("The visible team must remain serialized", TEAM, profileEntity.getSecondaryProperty());
  }

  @Test
  public void testPositionIsSentToAnotherUserWhenItsOwnerHidAnotherProperty()
  {
    // The property that is being hidden is not the position
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(OWNER_IDENTITY_ID)))
                                                                                               .thenReturn(List.of(TEAM_SETTING_ID));

    ProfileEntity profileEntity = buildAs("bob", false);

    assertEquals("The position must be sent to another user", POSITION, profileEntity.getPosition());
    assertEquals("The position must be sent to another user", POSITION, profileEntity.getPrimaryProperty());
    assertEquals("The hidden team must not be sent", "", profileEntity.getSecondaryProperty());
  }

  @Test
  public void testVisiblePositionIsSentToAnotherUser()
  {
    // An empty list means the owner hid nothing, so the position is visible to everyone.
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(OWNER_IDENTITY_ID))).thenReturn(List.of());

    ProfileEntity profileEntity = buildAs("bob", false);

    assertEquals("The position must be sent to another user", POSITION, profileEntity.getPosition());
    assertEquals("The 'Main detail' must be sent to another user", POSITION, profileEntity.getPrimaryProperty());
  }

  @Test
  public void testHiddenPositionIsSentToItsOwner()
  {
    hidePosition();

    ProfileEntity profileEntity = buildAs(OWNER, false);

    assertEquals("The profile owner must be allowed to see its hidden position", POSITION, profileEntity.getPosition());
    assertEquals("The hidden position must be the 'Main detail' of its owner", POSITION, profileEntity.getPrimaryProperty());
  }

  @Test
  public void testHiddenPositionIsSentToAnAdministrator()
  {
    hidePosition();

    // Only the administrator flag, true here, gives "root" access; the name has no other effect.
    ProfileEntity profileEntity = buildAs("root", true);

    assertEquals("An administrator must be allowed to see the hidden position", POSITION, profileEntity.getPosition());
    assertEquals("The hidden position must be the 'Main detail' for an administrator", POSITION, profileEntity.getPrimaryProperty());
  }

  @Test
  public void testHiddenPropertyChosenForACardFieldIsSentToItsOwnerAndAdministratorsOnly()
  {
    hidePosition();
    // Position is chosen to be the secondary property displayed on the user cards
    doReturn(SettingValue.create("position")).when(settingService).get(eq(Context.GLOBAL),
                                                                       any(Scope.class),
                                                                       eq("UserCardSecondFieldSetting"));

    // The three builds share these stubs; each buildAs call replaces the current conversation
    // state and the administrator stub before building.
    assertEquals("The hidden property displayed on the 'User Card' must not be sent to another user",
                 "",
                 buildAs("bob", false).getSecondaryProperty());

    assertEquals("The hidden property displayed on the 'User Card' must be sent to its owner",
                 POSITION,
                 buildAs(OWNER, false).getSecondaryProperty());
    assertEquals("The hidden property displayed on the 'User Card' must be sent to an administrator",
                 POSITION,
                 buildAs("root", true).getSecondaryProperty());
  }

  @Test
  public void testNonVisiblePositionIsSentToItsOwnerAndAdministratorsOnly()
  {
    // A non-visible property must be treated exactly the same way as a hidden one.
    ProfilePropertySetting setting = setting(POSITION_SETTING_ID, "position");
    // Visibility turned off while the hidden id list below stays empty, so visibility is the only
    // reason to withhold the position.
    setting.setVisible(false);
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(setting);
    when(profilePropertyService.isPropertySettingHiddenable(POSITION_SETTING_ID)).thenReturn(true);
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(OWNER_IDENTITY_ID))).thenReturn(List.of());

    ProfileEntity otherUserEntity = buildAs("bob", false);

    assertNull("The position must not be sent to another user even when it is not visible",
               otherUserEntity.getPosition());
    assertEquals("The 'Main detail' must not be sent to another user either", "",
                 otherUserEntity.getPrimaryProperty());

    // List.of evaluates both builds eagerly; each call sets the conversation state just before its
    // own build, so each entity keeps the viewer it was built for.
    for (ProfileEntity profileEntity : List.of(buildAs(OWNER, false), buildAs("root", true)))
    {
      assertEquals("Its owner and the administrators must be allowed to see the non-visible property", POSITION,
                   profileEntity.getPosition());
      assertEquals("Its owner and the administrators must be allowed to see the non-visible property", POSITION,
                   profileEntity.getPrimaryProperty());
    }
  }

  private void hidePosition()
  {
    // Makes 7L report only id 1, the position, as hidden.
    when(profilePropertyService.getHiddenProfilePropertyIds(Long.parseLong(OWNER_IDENTITY_ID))).thenReturn(List.of(POSITION_SETTING_ID));
  }

  private ProfileEntity buildAs(String viewer, boolean administrator)
  {
    // Fully qualified because the social model's Identity is already imported under the same
    // simple name.
    org.welvelix.services.security.Identity viewerIdentity =
                                                              new org.welvelix.services.security.Identity(viewer);
    ConversationState.setCurrent(new ConversationState(viewerIdentity));
    // Stubbed with this exact object, the one the conversation state holds; any other argument
    // gets Mockito's default of false.
    when(userACL.isAdministrator(viewerIdentity)).thenReturn(administrator);
    // Builds from the shared profile; the two other arguments are passed as null.
    return EntityBuilder.buildEntityProfile(profile, null, null);
  }

  private static ProfilePropertySetting setting(long id, String propertyName)
  {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(id);
    setting.setPropertyName(propertyName);
    // Settings start visible, so only the hidden id list decides unless a test turns visibility
    // off.
    setting.setVisible(true);
    return setting;
  }

  private void setStaticField(String name, Object value) throws Exception
  {
    // getDeclaredField throws NoSuchFieldException if EntityBuilder has no field of this name, and
    // that fails setUp or tearDown; setAccessible bypasses the access check, and set(null, value)
    // writes the static field with no instance.
    Field field = EntityBuilder.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
