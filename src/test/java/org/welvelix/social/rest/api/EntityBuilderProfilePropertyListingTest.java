/*
 * Tests how EntityBuilder.buildProfilePropertySettingFromEntity resolves the two placement flags.
 * A flag that the entity leaves null falls back to the stored setting, read through
 * getProfileSettingById. The tests expect that read to be skipped when both flags are stated or
 * when the entity has no id. A separate test checks that buildEntityProfilePropertySetting copies
 * both flags back into an entity. Each test gets a fresh ProfilePropertyService mock.
 * storedSetting stubs the server copy for id 5, and entity builds a request whose id and flags may
 * be null.
 */
package org.welvelix.social.rest.api;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.social.core.profilelabel.ProfileLabelService;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.rest.entity.ProfilePropertySettingEntity;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The upsert of a profile property through the REST API takes the two placement flags from the
 * submitted entity or, if the entity does not state them, from the setting that is stored on the server.
 */
public class EntityBuilderProfilePropertyListingTest
{
  /**
   * Shared by the stored setting and the submitted entity, so the by-id lookup returns the stub.
   */
  private static final long        SETTING_ID = 5L;

  private ProfilePropertyService   profilePropertyService;

  @Before
  public void setUp()
  {
    profilePropertyService = mock(ProfilePropertyService.class);
  }

  @Test
  public void testAnUpdateThatStatesNoFlagKeepsBothStoredValues()
  {
    // Stored account form true and registration false; a request with both flags null must end
    // with these same values.
    storedSetting(true, false);

    ProfilePropertySetting setting =
                                   EntityBuilder.buildProfilePropertySettingFromEntity(entity(SETTING_ID, null, null),
                                                                                       profilePropertyService);

    assertTrue("The stored 'listed on account form' flag must be kept", setting.isListedOnAccountForm());
    assertFalse("The stored 'listed on registration' flag must be kept", setting.isListedOnRegistration());
  }

  @Test
  public void testAnUpdateThatStatesOneFlagKeepsTheOtherStoredValue()
  {
    storedSetting(true, true);

    // Stored values are true and true; only the account form flag is submitted, as false.
    ProfilePropertySetting setting =
                                   EntityBuilder.buildProfilePropertySettingFromEntity(entity(SETTING_ID, false, null),
                                                                                       profilePropertyService);

    assertFalse("The submitted 'listed on account form' flag must be applied", setting.isListedOnAccountForm());
    assertTrue("The stored 'listed on registration' flag must be kept when it is not submitted",
               setting.isListedOnRegistration());

    // Reuses the same stub; now only registration is submitted, as false, so account form falls
    // back to the stored true.
    setting = EntityBuilder.buildProfilePropertySettingFromEntity(entity(SETTING_ID, null, false), profilePropertyService);
    assertTrue("The stored 'listed on account form' flag must be kept when it is not submitted",
               setting.isListedOnAccountForm());
    assertFalse("The submitted 'listed on registration' flag must be applied", setting.isListedOnRegistration());
  }

  @Test
  public void testAnUpdateThatStatesBothFlagsTakesThemWithoutReadingTheStoredSetting()
  {
    // No stored setting is stubbed, so a lookup would return null; the verify below checks that
    // none happens.
    ProfilePropertySetting setting =
                                   EntityBuilder.buildProfilePropertySettingFromEntity(entity(SETTING_ID, true, false),
                                                                                       profilePropertyService);

    assertTrue(setting.isListedOnAccountForm());
    assertFalse(setting.isListedOnRegistration());
    verify(profilePropertyService, never()).getProfileSettingById(any());
  }

  @Test
  public void testANewSettingThatStatesNoFlagIsListedInNoForm()
  {
    // A null id marks a new setting, so there is nothing stored to fall back on and both flags
    // default to false.
    ProfilePropertySetting setting =
                                   EntityBuilder.buildProfilePropertySettingFromEntity(entity(null, null, null),
                                                                                       profilePropertyService);

    assertFalse("A new property is listed in no form by default",
                setting.isListedOnAccountForm() || setting.isListedOnRegistration());
    verify(profilePropertyService, never()).getProfileSettingById(any());
  }

  @Test
  public void testTheEntityCarriesBothFlags()
  {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(SETTING_ID);
    setting.setPropertyName("department");
    setting.setListedOnAccountForm(false);
    setting.setListedOnRegistration(true);
    // Try-with-resources closes the static mock at the end of the block, so CommonsUtils is real
    // again for other tests.
    try (MockedStatic<CommonsUtils> commonsUtils = mockStatic(CommonsUtils.class))
    {
      ProfileLabelService profileLabelService = mock(ProfileLabelService.class);
      // Any label lookup returns an empty list, so the entity is built with no labels.
      when(profileLabelService.findLabelByObjectTypeAndObjectId(anyString(), anyString())).thenReturn(List.of());
      commonsUtils.when(() -> CommonsUtils.getService(ProfileLabelService.class)).thenReturn(profileLabelService);

      ProfilePropertySettingEntity entity =
                                          EntityBuilder.buildEntityProfilePropertySetting(setting,
                                                                                          profilePropertyService,
                                                                                          "profileProperty");

      // The getters return Boolean, and assertEquals compares them with equals, so a null flag
      // would fail here.
      assertEquals(FALSE, entity.getListedOnAccountForm());
      assertEquals(TRUE, entity.getListedOnRegistration());
    }
  }

  private void storedSetting(boolean listedOnAccountForm, boolean listedOnRegistration)
  {
    ProfilePropertySetting storedSetting = new ProfilePropertySetting();
    storedSetting.setId(SETTING_ID);
    storedSetting.setListedOnAccountForm(listedOnAccountForm);
    storedSetting.setListedOnRegistration(listedOnRegistration);
    // Stubbed only for SETTING_ID; any other id returns null from the mock.
    when(profilePropertyService.getProfileSettingById(SETTING_ID)).thenReturn(storedSetting);
  }

  /**
   * Boxed Long and Boolean so that null can stand for an id or flag that the request does not
   * state.
   */
  private ProfilePropertySettingEntity entity(Long id, Boolean listedOnAccountForm, Boolean listedOnRegistration)
  {
    ProfilePropertySettingEntity entity = new ProfilePropertySettingEntity();
    entity.setId(id);
    entity.setPropertyName("department");
    entity.setPropertyType("text");
    entity.setEditable(true);
    entity.setListedOnAccountForm(listedOnAccountForm);
    entity.setListedOnRegistration(listedOnRegistration);
    return entity;
  }
}
