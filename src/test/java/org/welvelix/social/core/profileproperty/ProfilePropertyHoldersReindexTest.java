/*
 * Checks two things: when saving a profile property setting broadcasts "property_options_updated",
 * and how the identities holding a property are walked and queued for reindex. The service is a
 * Mockito spy over the real implementation, built on mocked storage, settings, indexing, listener,
 * translation and identity DAO collaborators. Update tests stub storage with a setting as it stood
 * before, post a changed copy, then look for the broadcast or its absence. Walk tests stub
 * readPropertyHolders and reindexIdentities on the spy to drive paging, failures and stop, while
 * doReadPropertyHolders and doReindexIdentities are checked directly against the DAO and indexing
 * mocks.
 */
package org.welvelix.social.core.profileproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.service.TranslationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests that a change to a property setting queues for reindex every identity
 * holding that property, and that the holders are walked page by page. The
 * queuing runs through a spy that stubs the two steps reading the holders and
 * reindexing them, so every test can prove if those steps were called or not.
 * Those two steps are tested apart.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProfilePropertyHoldersReindexTest {

  /**
   * Every setting and option built here carries this id, and the storage stubs are keyed on it.
   */
  private static final long SETTING_ID = 3L;

  @Mock
  private ProfileSettingStorage profileSettingStorage;

  @Mock
  private SettingService settingService;

  @Mock
  private IndexingService indexingService;

  @Mock
  private ListenerService listenerService;

  @Mock
  private TranslationService translationService;

  @Mock
  private IdentityDAO identityDAO;

  private ProfilePropertyServiceImpl service;

  @Before
  public void setUp() {
    // A spy runs real code for unstubbed methods, yet lets each test replace readPropertyHolders
    // and reindexIdentities and verify calls on the service itself.
    service = spy(new ProfilePropertyServiceImpl(null,
                                                 profileSettingStorage,
                                                 settingService,
                                                 indexingService,
                                                 listenerService,
                                                 translationService,
                                                 identityDAO));
  }

  @Test
  public void testValueOnlyChangeReindexesTheHolders() throws Exception { // NOSONAR
    // Only the option value moves, from HR to Human resources. The posted option has no
    // translations, so no label stub is needed.
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "Human resources")));

    service.updatePropertySetting(postedSetting(true, List.of(option(1, "Human resources"))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testValueAndLabelChangeReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "Human resources")));
    // The stored English label HR differs from the posted en label, so both the value and the
    // label change.
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    service.updatePropertySetting(postedSetting(true,
                                                List.of(option(1,
                                                               "Human resources",
                                                               Map.of("en", "Human resources")))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testLabelOnlyChangeReindexesTheHolders() throws Exception { // NOSONAR
    // The value stays HR before and after, so the only difference is the English label going from
    // HR to Human resources.
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "HR")));
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    service.updatePropertySetting(postedSetting(true, List.of(option(1, "HR", Map.of("en", "Human resources")))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testLabelChangeBesideANullTranslationReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "HR")));
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    // a null translation is left out of the saved labels
    Map<String, String> translations = new HashMap<>();
    // A HashMap is used because Map.of rejects null values, and this test needs a null French
    // entry.
    translations.put("en", "Human resources");
    translations.put("fr", null);
    service.updatePropertySetting(postedSetting(true, List.of(option(1, "HR", translations))));

    // The saved labels must hold only the English entry, keyed by Locale.ENGLISH for the posted
    // "en" tag, with the null French entry dropped.
    verify(translationService).saveTranslationLabels(anyString(), eq(1L), anyString(), eq(Map.of(Locale.ENGLISH,
                                                                                                 "Human resources")));
    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testRemovedOptionReindexesTheHolders() throws Exception { // NOSONAR
    // Option 2 (IT) exists before the save but not after, so the removal alone changes the
    // options.
    mockStoredSetting(true, List.of(option(1, "HR"), option(2, "IT")), List.of(option(1, "HR")));
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    service.updatePropertySetting(postedSetting(true, List.of(option(1, "HR", Map.of("en", "HR")))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testDropdownSwitchedOffReindexesTheHolders() throws Exception { // NOSONAR
    // The dropdown flag goes from true to false, while the option list is the same.
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "HR")));

    service.updatePropertySetting(postedSetting(false, List.of(option(1, "HR"))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testDropdownSwitchedOnReindexesTheHolders() throws Exception { // NOSONAR
    // The dropdown flag goes from false to true with one unchanged option.
    mockStoredSetting(false, List.of(option(1, "HR")), List.of(option(1, "HR")));
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    service.updatePropertySetting(postedSetting(true, List.of(option(1, "HR", Map.of("en", "HR")))));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testPropertyShownAgainReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(false, List.of(), List.of());
    // This edits the very object the storage mock returns, so the stored setting is hidden while
    // the posted one keeps visible true from setting().
    profileSettingStorage.getProfileSettingById(SETTING_ID).setVisible(false);

    service.updatePropertySetting(postedSetting(false, List.of()));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testPropertyHiddenReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(false, List.of(), List.of());
    ProfilePropertySetting posted = postedSetting(false, List.of());
    // The stored setting stays visible and only the posted one is hidden.
    posted.setVisible(false);

    service.updatePropertySetting(posted);

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testPropertyStillHiddenDoesNotReindex() throws Exception { // NOSONAR
    mockStoredSetting(false, List.of(), List.of());
    // Both the stored and the posted setting are hidden, so visibility does not change.
    profileSettingStorage.getProfileSettingById(SETTING_ID).setVisible(false);
    ProfilePropertySetting posted = postedSetting(false, List.of());
    posted.setVisible(false);

    service.updatePropertySetting(posted);

    // With visibility unchanged and no options on either side, no broadcast may happen.
    verify(listenerService, never()).broadcast(eq("property_options_updated"),
                                               any(),
                                               any());
  }

  @Test
  public void testPropertyMadeMultiValuedReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(false, List.of(), List.of());
    ProfilePropertySetting posted = postedSetting(false, List.of());
    // Multi-valued is set only on the posted copy, and the stored copy leaves it unset.
    posted.setMultiValued(true);

    service.updatePropertySetting(posted);

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testPropertyMadeSingleValuedReindexesTheHolders() throws Exception { // NOSONAR
    mockStoredSetting(false, List.of(), List.of());
    // The reverse case: only the stored copy is multi-valued.
    profileSettingStorage.getProfileSettingById(SETTING_ID).setMultiValued(true);

    service.updatePropertySetting(postedSetting(false, List.of()));

    verifyOptionsUpdatedBroadcast();
  }

  @Test
  public void testUnchangedOptionsDoNotReindex() throws Exception { // NOSONAR
    // Dropdown, value and English label are the same before and after, so nothing should trigger a
    // reindex.
    mockStoredSetting(true, List.of(option(1, "HR")), List.of(option(1, "HR")));
    mockLabels(1, Map.of(Locale.ENGLISH, "HR"));

    service.updatePropertySetting(postedSetting(true, List.of(option(1, "HR", Map.of("en", "HR")))));

    verify(listenerService, never()).broadcast(eq("property_options_updated"),
                                               any(),
                                               any());
  }

  @Test
  public void testWalkReindexesEveryHolderPageByPage() { // NOSONAR
    // With a page size of 2, the stubs give pages [11,12], [13,14] and [15]. Each read's key is
    // the last id of the page before it: 0, then 12, then 14.
    service.propertyHoldersPageSize = 2;
    doReturn(List.of(11L, 12L)).when(service).readPropertyHolders("department", 0L);
    doReturn(List.of(13L, 14L)).when(service).readPropertyHolders("department", 12L);
    doReturn(List.of(15L)).when(service).readPropertyHolders("department", 14L);
    List<Long> reindexed = recordReindexedIds();

    service.walkPropertyHolders("department");

    // Every holder is reindexed once, in id order, across the three pages.
    assertEquals(List.of(11L, 12L, 13L, 14L, 15L), reindexed);
  }

  @Test
  public void testWalkResumesAfterAPageWhoseReindexFails() { // NOSONAR
    // a page whose reindex fails does not stop the walk
    service.propertyHoldersPageSize = 2;
    doReturn(List.of(11L, 12L)).when(service).readPropertyHolders("department", 0L);
    // The read after 12 shows that the key still moves past a page whose reindex threw.
    doReturn(List.of(13L)).when(service).readPropertyHolders("department", 12L);
    // Only the first page's reindex fails. The second page's reindex is stubbed to do nothing, so
    // the verify below proves the walk went on.
    doThrow(new IllegalStateException("queue unavailable")).when(service)
                                                           .reindexIdentities(List.of(11L, 12L));
    doAnswer(invocation -> null).when(service).reindexIdentities(List.of(13L));

    service.walkPropertyHolders("department");

    verify(service).reindexIdentities(List.of(13L));
  }

  @Test
  public void testWalkEndsOnAPageWhoseReadFailsAndTheNextWalkRuns() { // NOSONAR
    // a failed read ends its walk without keeping the next walk from running
    doThrow(new IllegalStateException("database unavailable")).when(service).readPropertyHolders("department",
                                                                                                 0L);
    doReturn(List.of(21L)).when(service).readPropertyHolders("city", 0L);
    // Every reindex is stubbed to do nothing, so only the reads decide the outcome.
    doAnswer(invocation -> null).when(service).reindexIdentities(any());

    // reindexPropertyHolders hands the walk to another thread, which is why the checks below wait
    // with timeout.
    service.reindexPropertyHolders("department");
    service.reindexPropertyHolders("city");

    verify(service, timeout(5000)).reindexIdentities(List.of(21L));
    // times(1) shows the failed department read is not retried.
    verify(service, timeout(5000).times(1)).readPropertyHolders("department", 0L);
  }

  @Test
  public void testStopDuringAPageThatThrowsOnInterruptStartsNoFurtherPage() throws Exception { // NOSONAR
    // Here the stubbed page throws once its thread is interrupted.
    assertStopStartsNoFurtherPage(true);
  }

  @Test
  public void testStopDuringAPageThatCompletesStartsNoFurtherPage() throws Exception { // NOSONAR
    // Here the stubbed page swallows the interrupt and returns normally.
    assertStopStartsNoFurtherPage(false);
  }

  @Test
  public void testReadPropertyHoldersReadsAKeysetPage() { // NOSONAR
    // reads one page of the holders whose id comes after the given one
    when(identityDAO.getIdsHoldingPropertyAfterId("organization", "department", 12L, 1000))
                                                                                           .thenReturn(List.of(13L));

    // With no page size set by this test, the DAO stub expects a limit of 1000 and the
    // organization type, and the key 12 is passed through as the bound.
    assertEquals(List.of(13L), service.doReadPropertyHolders("department", 12L));
  }

  @Test
  public void testReindexIdentitiesQueuesEachProfile() { // NOSONAR
    // Each id is queued by its own call, as a string under the "profile" type.
    service.doReindexIdentities(List.of(13L, 14L));

    verify(indexingService).reindex("profile", "13");
    verify(indexingService).reindex("profile", "14");
  }

  private void assertStopStartsNoFurtherPage(boolean throwOnInterrupt) throws Exception { // NOSONAR
    // A page size of 1 makes the first page [11] full, so the walk would read after 11 if it kept
    // going.
    service.propertyHoldersPageSize = 1;
    CountDownLatch pageStarted = new CountDownLatch(1);
    // release is never counted down, so the stubbed page waits until its thread is interrupted.
    CountDownLatch release = new CountDownLatch(1);
    doReturn(List.of(11L)).when(service).readPropertyHolders("department", 0L);
    // lenient because this stub must stay unused, and the runner's strict stubs would otherwise
    // fail the test for an unused stub.
    lenient().doReturn(List.of(12L)).when(service).readPropertyHolders("department", 11L);
    doAnswer(invocation -> {
      pageStarted.countDown();
      try {
        release.await();
      } catch (InterruptedException e) { // NOSONAR
        // The flag picks whether the interrupt escapes the page as an exception or the page
        // completes as if nothing happened.
        if (throwOnInterrupt) {
          throw new IllegalStateException("interrupted", e);
        }
      }
      return null;
    }).when(service).reindexIdentities(List.of(11L));

    service.reindexPropertyHolders("department");
    // Reaching this point while the page still blocks shows that reindexPropertyHolders returned
    // before the walk finished. The wait gives the worker up to 5 seconds to enter the page.
    assertTrue(pageStarted.await(5, TimeUnit.SECONDS));

    // the worker is mid-page when the service stops
    service.stop();

    // No second page is read after the stop.
    verify(service, never()).readPropertyHolders("department", 11L);
    // A request made after the stop must not read any page, whatever the key.
    service.reindexPropertyHolders("city");
    verify(service, never()).readPropertyHolders(eq("city"), anyLong());
  }

  /**
   * Collects the ids of each reindexIdentities call in call order. The returned list is filled
   * later, as the walk runs.
   */
  private List<Long> recordReindexedIds() {
    List<Long> reindexed = new ArrayList<>();
    doAnswer(invocation -> {
      reindexed.addAll(invocation.getArgument(0));
      return null;
    }).when(service).reindexIdentities(any());
    return reindexed;
  }

  private void verifyOptionsUpdatedBroadcast() { // NOSONAR
    // eq(service) requires the spy itself as the event source, and any setting is accepted as the
    // payload.
    verify(listenerService).broadcast(eq("property_options_updated"),
                                      eq(service),
                                      any(ProfilePropertySetting.class));
  }

  /**
   * Stores the setting as existing before and renders the options a save leaves
   * through {@code getProfilePropertyOptions}.
   */
  private void mockStoredSetting(boolean dropdownBefore,
                                 List<ProfilePropertyOption> optionsBefore,
                                 List<ProfilePropertyOption> optionsAfter) {
    // The stored setting is a separate object from the posted one, so the service can compare the
    // two.
    ProfilePropertySetting stored = setting(dropdownBefore, optionsBefore);
    when(profileSettingStorage.getProfileSettingById(SETTING_ID)).thenReturn(stored);
    // The save hands back its argument, so the service goes on with the setting it passed. Only
    // calls with false as the second argument are matched.
    when(profileSettingStorage.saveProfilePropertySetting(any(), eq(false))).thenAnswer(invocation -> invocation.getArgument(0));
    // lenient so that tests which never read the saved options do not fail on an unused stub. The
    // 0, 0 arguments are matched exactly.
    lenient().when(profileSettingStorage.getProfilePropertyOptions(SETTING_ID, 0, 0)).thenReturn(optionsAfter);
  }

  private void mockLabels(long optionId, Map<Locale, String> labels) throws Exception { // NOSONAR
    TranslationField translationField = new TranslationField();
    translationField.setLabels(labels);
    // Any type and field strings match, and only the option id is checked, so every lookup for
    // that option gets these labels.
    when(translationService.getTranslationField(anyString(), eq(optionId), anyString())).thenReturn(translationField);
  }

  private ProfilePropertySetting postedSetting(boolean dropdown, List<ProfilePropertyOption> options) {
    return setting(dropdown, options);
  }

  private ProfilePropertySetting setting(boolean dropdown, List<ProfilePropertyOption> options) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(SETTING_ID);
    setting.setPropertyName("department");
    setting.setPropertyType("text");
    setting.setDropdownList(dropdown);
    setting.setVisible(true);
    setting.setActive(true);
    // The options are copied into an ArrayList because List.of lists reject changes the service
    // might make.
    setting.setPropertyOptions(new ArrayList<>(options));
    return setting;
  }

  private static ProfilePropertyOption option(long id, String value) {
    // An empty translation map stands for an option posted without labels.
    return option(id, value, Map.of());
  }

  private static ProfilePropertyOption option(long id, String value, Map<String, String> translations) {
    ProfilePropertyOption option = new ProfilePropertyOption();
    option.setId(id);
    option.setValue(value);
    option.setPropertySettingId(SETTING_ID);
    option.setTranslations(translations);
    return option;
  }

}
