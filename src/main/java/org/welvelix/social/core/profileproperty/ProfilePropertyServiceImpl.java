/*
 * Serves profile property settings from storage through an in-memory list. Any create, update or
 * delete clears that list, so the next read reloads it. Option labels live in the translation
 * service. An update compares the stored setting with the new one to decide whether to broadcast
 * PROPERTY_OPTIONS_UPDATED. Each identity's hidden properties are a comma-joined list of setting
 * ids in its user settings. Holder reindexes are queued on one daemon thread that pages through
 * identity ids, and stop sets a flag the walk checks before each page.
 */
package org.welvelix.social.core.profileproperty;

import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;
import io.melbetro.social.translation.service.TranslationService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * Keeps the list of settings in memory until a setting is written through the service. The hidden
 * properties of an identity are a setting of the identity in the settings store. The holders of a
 * property are reindexed page by page on a single worker thread: a page whose reindex fails is
 * skipped, a read that fails ends the walk; {@link #stop()} ends the walk between two pages.
 */
public class ProfilePropertyServiceImpl implements ProfilePropertyService {

  /** Event broadcast, with the service as source and the setting as data, when its holders need a reindex. */
  public static final String                  PROPERTY_OPTIONS_UPDATED = "property_options_updated";

  private static final Log                     LOG                      = ExoLogger.getLogger(ProfilePropertyServiceImpl.class);

  /**
   * The scope and key under which each identity's hidden setting ids are stored, in that
   * identity's user context.
   */
  private static final Scope                   HIDDEN_SCOPE             = Scope.APPLICATION.id("ProfileProperties");

  private static final String                  HIDDEN_SETTING           = "hiddenProfileProperties";

  /**
   * The number of holders read per page; a page shorter than this ends the walk. It is
   * package-private and not final, so code in this package can change it.
   */
  int                                          propertyHoldersPageSize  = 1000;

  private final ProfileSettingStorage          storage;

  private final SettingService                 settingService;

  private final IndexingService                indexingService;

  private final ListenerService                listenerService;

  private final TranslationService             translationService;

  private final IdentityDAO                    identityDAO;

  /**
   * A single thread runs queued walks one after another, so two holder reindexes never overlap. As
   * a daemon thread it does not keep the JVM running.
   */
  private final ExecutorService                holdersWorker            = Executors.newSingleThreadExecutor(runnable -> {
                                                                          Thread thread = new Thread(runnable, "profile-property-holders");
                                                                          thread.setDaemon(true);
                                                                          return thread;
                                                                        });

  /**
   * Written by stop and read by the walks on the worker thread, hence volatile.
   */
  private volatile boolean                     stopped;

  /**
   * Cached settings; null means not yet loaded or cleared by a write, and the next
   * getPropertySettings reloads them from storage.
   */
  private volatile List<ProfilePropertySetting> settings;

  /**
   * @param initParams the kernel's init parameters of the component; none is read
   */
  public ProfilePropertyServiceImpl(InitParams initParams,
                                    ProfileSettingStorage storage,
                                    SettingService settingService,
                                    IndexingService indexingService,
                                    ListenerService listenerService,
                                    TranslationService translationService,
                                    IdentityDAO identityDAO) {
    this.storage = storage;
    this.settingService = settingService;
    this.indexingService = indexingService;
    this.listenerService = listenerService;
    this.translationService = translationService;
    this.identityDAO = identityDAO;
  }

  @Override
  public List<ProfilePropertySetting> getPropertySettings() {
    // The field is read into a local once, so a clear that runs between the check and the return
    // cannot make this method return null.
    List<ProfilePropertySetting> cached = settings;
    if (cached == null) {
      cached = storage.getPropertySettings();
      settings = cached;
    }
    return cached;
  }

  @Override
  public ProfilePropertySetting getProfileSettingByName(String propertyName) {
    return getPropertySettings().stream()
                                .filter(setting -> Objects.equals(setting.getPropertyName(), propertyName))
                                .findFirst()
                                .orElse(null);
  }

  @Override
  public ProfilePropertySetting getProfileSettingById(Long id) {
    // Objects.equals lets a null id match only a setting that has no id.
    return getPropertySettings().stream().filter(setting -> Objects.equals(setting.getId(), id)).findFirst().orElse(null);
  }

  @Override
  public ProfilePropertySetting createPropertySetting(ProfilePropertySetting setting) {
    ProfilePropertySetting created = storage.saveProfilePropertySetting(setting, true);
    // Labels are saved after the setting so that posted options without ids can be matched by
    // value to the stored options and their new ids.
    saveOptionLabels(setting.getPropertyOptions(), created.getPropertyOptions());
    settings = null;
    return created;
  }

  @Override
  public ProfilePropertySetting updatePropertySetting(ProfilePropertySetting setting) {
    // The stored copy is read before the save so its visibility, flags and options can be compared
    // with the new state.
    ProfilePropertySetting stored = storage.getProfileSettingById(setting.getId());
    if (stored == null) {
      throw new IllegalArgumentException("No profile property setting of id " + setting.getId());
    }
    ProfilePropertySetting saved = storage.saveProfilePropertySetting(setting, false);
    // Options are read again after the save so that options posted without an id are found by
    // value, with the ids they now have.
    List<ProfilePropertyOption> options = storage.getProfilePropertyOptions(saved.getId(), 0, 0);
    boolean labelsChanged = saveOptionLabels(setting.getPropertyOptions(), options);
    settings = null;
    // What the index holds of a property hidden before and after does not change.
    boolean staysHidden = !stored.isVisible() && !setting.isVisible();
    // A broadcast happens only when the property is visible before or after and something the
    // index reflects changed. For example, turning a visible property hidden broadcasts because
    // visibility differs, while changing labels on a property hidden before and after does not.
    if (!staysHidden && (labelsChanged || stored.isVisible() != setting.isVisible()
        || stored.isMultiValued() != setting.isMultiValued() || stored.isDropdownList() != setting.isDropdownList()
        || !optionValues(stored.getPropertyOptions()).equals(optionValues(options)))) {
      listenerService.broadcast(PROPERTY_OPTIONS_UPDATED, this, saved);
    }
    return saved;
  }

  @Override
  public void deleteProfilePropertySetting(Long id) {
    storage.deleteProfilePropertySetting(id);
    settings = null;
  }

  @Override
  public List<Long> getHiddenProfilePropertyIds(long identityId) {
    SettingValue<?> value = settingService.get(Context.USER.id(String.valueOf(identityId)), HIDDEN_SCOPE, HIDDEN_SETTING);
    // A missing or blank value means the identity hides nothing.
    if (value == null || StringUtils.isBlank((String) value.getValue())) {
      return List.of();
    }
    // Ids are stored joined by commas: "3,7" gives [3, 7]. An entry that isn't a number throws a
    // NumberFormatException.
    return Arrays.stream(((String) value.getValue()).split(",")).map(Long::valueOf).toList();
  }

  @Override
  public boolean isPropertySettingHiddenable(long settingId) {
    ProfilePropertySetting setting = getProfileSettingById(settingId);
    // An unknown setting id cannot be hidden, and neither can a property whose name is in
    // UNHIDDENABLE_NAMES.
    return setting != null && !ProfilePropertyValueUtil.UNHIDDENABLE_NAMES.contains(setting.getPropertyName());
  }

  @Override
  public void hidePropertySetting(long identityId, long settingId) {
    if (!isPropertySettingHiddenable(settingId)) {
      throw new IllegalArgumentException("The profile property " + settingId + " can't be hidden");
    }
    // The LinkedHashSet keeps the stored order and drops repeats. With "3,7" stored, hiding 5
    // writes "3,7,5", while hiding 7 again writes nothing and reindexes nothing.
    Set<Long> hidden = new LinkedHashSet<>(getHiddenProfilePropertyIds(identityId));
    if (hidden.add(settingId)) {
      settingService.set(Context.USER.id(String.valueOf(identityId)),
                         HIDDEN_SCOPE,
                         HIDDEN_SETTING,
                         SettingValue.create(hidden.stream().map(String::valueOf).collect(Collectors.joining(","))));
      indexingService.reindex("profile", String.valueOf(identityId));
    }
  }

  @Override
  public void reindexPropertyHolders(String propertyName) {
    // After stop nothing new is queued. A stop that races with this call makes execute reject the
    // task, which is logged and swallowed.
    if (stopped) {
      return;
    }
    try {
      holdersWorker.execute(() -> walkPropertyHolders(propertyName));
    } catch (RejectedExecutionException e) {
      LOG.debug("The service stopped: the holders of {} are not reindexed", propertyName);
    }
  }

  /** Stops the walks: no page is read after this call. */
  public void stop() {
    stopped = true;
    // shutdownNow interrupts the running walk and drops queued ones, and the flag makes the walk
    // return before its next page read.
    holdersWorker.shutdownNow();
  }

  /**
   * Reindexes the holders of the property, page after page, each page read after the last id of
   * the one before; a page shorter than the page size is the last.
   */
  void walkPropertyHolders(String propertyName) {
    // Zero is the first cursor; each later read starts after the last id of the page before it.
    long afterId = 0;
    while (!stopped) {
      List<Long> page;
      try {
        // A read failure ends the walk, since without the page there is no cursor for the next
        // read.
        page = readPropertyHolders(propertyName, afterId);
      } catch (RuntimeException e) {
        LOG.warn("Reading the holders of {} after {} failed, their reindex ends", propertyName, afterId, e);
        return;
      }
      if (page.isEmpty()) {
        return;
      }
      try {
        // A page whose reindex fails is logged and skipped, and the cursor still moves past it.
        reindexIdentities(page);
      } catch (RuntimeException e) {
        LOG.warn("Reindexing the holders {} of {} failed", page, propertyName, e);
      }
      // With a page size of 1000, 2500 holders are read as pages of 1000, 1000 and 500, and the
      // short page ends the walk. With exactly 2000 holders, a third read returns an empty page.
      if (page.size() < propertyHoldersPageSize) {
        return;
      }
      // The last id of this page becomes the cursor for the next read.
      afterId = page.getLast();
    }
  }

  /**
   * The walk reads through this package-private method, which delegates to doReadPropertyHolders.
   */
  List<Long> readPropertyHolders(String propertyName, long afterId) {
    return doReadPropertyHolders(propertyName, afterId);
  }

  /**
   * The walk reindexes through this package-private method, which delegates to
   * doReindexIdentities.
   */
  void reindexIdentities(List<Long> identityIds) {
    doReindexIdentities(identityIds);
  }

  List<Long> doReadPropertyHolders(String propertyName, long afterId) {
    // The page size is read at each call, so a change takes effect from the next page.
    return identityDAO.getIdsHoldingPropertyAfterId(Identity.USER_PROVIDER, propertyName, afterId, propertyHoldersPageSize);
  }

  void doReindexIdentities(List<Long> identityIds) {
    // Each id is reindexed as its decimal string under the "profile" type, one call per id.
    identityIds.forEach(id -> indexingService.reindex("profile", String.valueOf(id)));
  }

  /**
   * Saves the labels posted with the options (null ones left out) where they differ from the
   * stored ones; an option posted without id is the stored option of the same value.
   *
   * @return whether a label changed
   */
  private boolean saveOptionLabels(List<ProfilePropertyOption> postedOptions, List<ProfilePropertyOption> storedOptions) {
    boolean changed = false;
    // A null posted list saves nothing and reports no change.
    for (ProfilePropertyOption option : postedOptions == null ? List.<ProfilePropertyOption> of() : postedOptions) {
      // An option posted without an id takes the id of the first stored option with the same
      // value; if none matches, the option is skipped.
      Long optionId = option.getId() != null ? option.getId()
                                             : storedOptions.stream()
                                                            .filter(stored -> Objects.equals(stored.getValue(), option.getValue()))
                                                            .map(ProfilePropertyOption::getId)
                                                            .findFirst()
                                                            .orElse(null);
      if (optionId == null || option.getTranslations() == null || option.getTranslations().isEmpty()) {
        continue;
      }
      Map<Locale, String> labels = new HashMap<>();
      option.getTranslations().forEach((language, label) -> {
        // Null labels are left out of both the comparison and the save.
        if (label != null) {
          labels.put(Locale.forLanguageTag(language), label);
        }
      });
      // The labels are written only when this map differs from the stored ones. Posting {en: Yes}
      // when {en: Yes} is already stored writes nothing and leaves changed false.
      if (!labels.equals(translationService.getTranslationField(OPTION_OBJECT_TYPE, optionId, OPTION_FIELD_NAME).getLabels())) {
        translationService.saveTranslationLabels(OPTION_OBJECT_TYPE, optionId, OPTION_FIELD_NAME, labels);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Maps each option id to its value, so that stored and reread options compare regardless of
   * order; a null list gives an empty map.
   */
  private static Map<Long, String> optionValues(List<ProfilePropertyOption> options) {
    Map<Long, String> values = new HashMap<>();
    if (options != null) {
      options.forEach(option -> values.put(option.getId(), option.getValue()));
    }
    return values;
  }
}
