/*
 * Records per-user choices to hide applications, and a global list of applications that may be
 * hidden, as settings keyed by the application type, a colon, then its name. Lookup, viewing
 * rights and metadata come from the first plugin whose application type equals the type part of a
 * key. hide checks existence, viewing rights and the allowHide flag, then writes the current time
 * as the value. getHiddenApplications reads the keys back ordered by that time and resolves each
 * again through its plugin and the layout service. clearHiddenChoices and copyHiddenChoices page
 * through the user contexts holding a key, and setHideAllowed(false) clears all users' choices
 * before dropping the global flag.
 */
package io.melbetro.social.hidden.service;

import io.melbetro.social.cms.utils.PageContentBlockUtils;
import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.plugin.HiddenApplicationPlugin;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.utils.ExpressionUtil;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.resources.ResourceBundleManager;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link HiddenApplicationService}. Hidden
 * applications are persisted as {@link SettingValue}s in the
 * {@code HiddenApplications} Scope, with the user context of the user hiding an
 * application, the setting name "type:name" identifying it, and the setting
 * value the epoch-millis timestamp of the hiding. Applications allowed to be
 * hidden are persisted the same way in the {@code HideAllowedApplications}
 * Scope and the global context.
 */
@Service
public class HiddenApplicationServiceImpl implements HiddenApplicationService {

  public static final Scope HIDDEN_APPLICATIONS_SCOPE =
                                                      Scope.APPLICATION.id("HiddenApplications");

  public static final Scope HIDE_ALLOWED_SCOPE =
                                               Scope.APPLICATION.id("HideAllowedApplications");

  private static final Log  LOG                  =
                                ExoLogger.getLogger(HiddenApplicationServiceImpl.class);

  /**
   * Size of each page of user contexts read by clearHiddenChoices and copyHiddenChoices; a page
   * shorter than this ends their loops.
   */
  private static final int  PAGE_SIZE            = 100;

  /**
   * getHiddenApplication splits keys at the first occurrence, so a name may contain this separator
   * but a type must not.
   */
  private static final String KEY_SEPARATOR        = ":";

  @Autowired
  private SettingService                   settingService;

  @Autowired
  private LayoutService                    layoutService;

  @Autowired
  private ResourceBundleManager            resourceBundleManager;

  @Autowired
  private IdentityRegistry                 identityRegistry;

  /**
   * All plugin beans are streamed on each lookup; when two plugins declare the same type,
   * getPlugin uses only the first one in stream order.
   */
  @Autowired
  private ObjectProvider<HiddenApplicationPlugin> plugins;

  @Override
  public void hide(String type, String name, String username) throws ObjectNotFoundException {
    HiddenApplicationPlugin plugin = getPlugin(type);
    // No language is passed here because only the existence and allowHide flag of the application
    // are used.
    HiddenApplication application = plugin == null ? null : plugin.getApplication(name, null);
    if (application == null) {
      throw new ObjectNotFoundException(String.format("Application %s of type %s doesn't exist", name, type));
    }
    // An application the user can't view is reported as not existing
    Identity identity = getIdentity(username);
    // A blank username or one unknown to the registry gives a null identity, which is refused the
    // same way as a missing application.
    if (identity == null || !plugin.canView(name, identity)) {
      throw new ObjectNotFoundException(String.format("Application %s of type %s doesn't exist", name, type));
    }
    if (!application.isAllowHide()) {
      throw new IllegalArgumentException("hiddenApplication.hideNotAllowed");
    }

    // Hiding an already hidden application overwrites the timestamp, which moves it to the end of
    // the list built by getHiddenKeys.
    settingService.set(Context.USER.id(username),
                       HIDDEN_APPLICATIONS_SCOPE,
                       toKey(type, name),
                       SettingValue.create(String.valueOf(System.currentTimeMillis())));
  }

  @Override
  public void show(String type, String name, String username) {
    // A blank username is ignored instead of removing a setting from a blank user context.
    if (StringUtils.isBlank(username)) {
      return;
    }
    settingService.remove(Context.USER.id(username), HIDDEN_APPLICATIONS_SCOPE, toKey(type, name));
  }

  @Override
  public boolean isHidden(String type, String name, String username) {
    // Only the presence of the setting counts; the plugin and allowHide flag are not consulted, so
    // an entry stays reported as hidden until it is shown or cleared.
    return StringUtils.isNotBlank(username)
        && settingService.get(Context.USER.id(username), HIDDEN_APPLICATIONS_SCOPE, toKey(type, name)) != null;
  }

  @Override
  public List<HiddenApplication> getHiddenApplications(String username, String language) {
    Identity identity = getIdentity(username);
    if (identity == null) {
      return Collections.emptyList();
    }
    // Keys come in hiding order, and each one is resolved again, so entries that fail or are no
    // longer eligible are dropped from the result.
    return getHiddenKeys(username).stream()
                                  .map(key -> getListedHiddenApplication(key, identity, language))
                                  .filter(Objects::nonNull)
                                  .toList();
  }

  @Override
  public void clearHiddenChoices(String type, String name) {
    String key = toKey(type, name);
    Set<String> removedUsers = new HashSet<>();
    List<Context> contexts;
    boolean removed;
    // Every query reads from offset 0 because each removal takes the entry out of the result set,
    // so the next unprocessed users move into the first page.
    do {
      contexts = settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                        HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                        HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                        key,
                                                                        0,
                                                                        PAGE_SIZE);
      removed = false;
      for (Context context : contexts) {
        // A context already removed in an earlier pass is skipped; a page made only of such
        // contexts leaves removed false and stops the loop instead of repeating the same query.
        if (removedUsers.add(context.getId())) {
          settingService.remove(Context.USER.id(context.getId()), HIDDEN_APPLICATIONS_SCOPE, key);
          removed = true;
        }
      }
    } while (removed && contexts.size() == PAGE_SIZE);
  }

  @Override
  public void copyHiddenChoices(String type, String fromName, String toName) {
    String fromKey = toKey(type, fromName);
    String toKey = toKey(type, toName);
    // A blank name on either side, or identical keys, makes the copy a no-op, so a setting is
    // never rewritten onto itself.
    if (StringUtils.isBlank(fromName) || StringUtils.isBlank(toName) || fromKey.equals(toKey)) {
      return;
    }
    // Unlike clearHiddenChoices, the source entries stay in place, so the offset must advance by
    // each page's size to reach the next users.
    int offset = 0;
    List<Context> contexts;
    do {
      contexts = settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                        HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                        HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                        fromKey,
                                                                        offset,
                                                                        PAGE_SIZE);
      for (Context context : contexts) {
        Context userContext = Context.USER.id(context.getId());
        // The source value is read again so the copied entry keeps the original hiding time and
        // the same place in the ordering; a null result means the entry disappeared after the page
        // was read.
        SettingValue<?> hiddenAt = settingService.get(userContext, HIDDEN_APPLICATIONS_SCOPE, fromKey);
        if (hiddenAt != null) {
          settingService.set(userContext, HIDDEN_APPLICATIONS_SCOPE, toKey, hiddenAt);
        }
      }
      offset += contexts.size();
    } while (contexts.size() == PAGE_SIZE);
  }

  @Override
  public void setHideAllowed(String type, String name, boolean allowed) {
    String key = toKey(type, name);
    if (allowed) {
      // Only the presence of this global setting is read by isHideAllowed; the stored text is not
      // interpreted.
      settingService.set(Context.GLOBAL,
                         HIDE_ALLOWED_SCOPE,
                         key,
                         SettingValue.create(Boolean.TRUE.toString()));
    } else if (isHideAllowed(type, name)) {
      clearHiddenChoices(type, name);
      settingService.remove(Context.GLOBAL, HIDE_ALLOWED_SCOPE, key);
    }
  }

  @Override
  public boolean isHideAllowed(String type, String name) {
    return settingService.get(Context.GLOBAL, HIDE_ALLOWED_SCOPE, toKey(type, name)) != null;
  }

  /**
   * @param key hidden application key
   * @param identity user identity
   * @param language user language, when available
   * @return hidden application, else null when the application is no longer
   *         visible, has been removed or can't be retrieved
   */
  private HiddenApplication getListedHiddenApplication(String key, Identity identity, String language) {
    // One unresolvable entry is logged and skipped so it cannot fail the whole listing.
    try {
      return getHiddenApplication(key, identity, language);
    } catch (RuntimeException e) {
      LOG.warn("Hidden application {} of user {} can't be listed", key, identity.getUserId(), e);
      return null;
    }
  }

  /**
   * @param key hidden application key
   * @param identity user identity
   * @param language user language, when available
   * @return hidden application, else null when the application is no longer
   *         visible or has been removed
   */
  private HiddenApplication getHiddenApplication(String key, Identity identity, String language) {
    // For example "page:a:b" gives type "page" and name "a:b"; a key without a separator gives an
    // empty name, which the check below turns into null.
    String type = StringUtils.substringBefore(key, KEY_SEPARATOR);
    String name = StringUtils.substringAfter(key, KEY_SEPARATOR);
    HiddenApplicationPlugin plugin = getPlugin(type);
    if (plugin == null || StringUtils.isBlank(name)) {
      return null;
    }
    HiddenApplication application = plugin.getApplication(name, language);
    // These conditions are evaluated again at every listing, so a later change of plugin state
    // hides the entry from the list without deleting the setting.
    if (application == null || !application.isAllowHide() || !plugin.canView(name, identity)) {
      // The application can't be hidden anymore or has been removed
      return null;
    }
    // Type and name are taken from the stored key, overriding whatever the plugin filled in.
    application.setType(type);
    application.setName(name);
    if (StringUtils.isNotBlank(application.getPageReference())) {
      // Check that the application is still on the page
      Page page = layoutService.getPage(PageKey.parse(application.getPageReference()));
      // A missing page, or a page without a widget whose setting name equals the application name,
      // drops the entry.
      if (page == null || !PageContentBlockUtils.hasWidgetWithSettingName(layoutService, page, name)) {
        return null;
      }
      application.setPageTitle(page.getTitle());
      application.setSiteLabel(getSiteLabel(application.getPageReference(), language));
    }
    return application;
  }

  /**
   * @param username user identifier
   * @return the hidden applications of the user, ordered by hiding date
   *         ascending
   */
  private List<String> getHiddenKeys(String username) {
    // Holds every hidden entry of the user, with each value being the timestamp text written by
    // hide.
    Map<String, SettingValue> settings =
                                       settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                                                   username,
                                                                                   HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                                   HIDDEN_APPLICATIONS_SCOPE.getId());
    if (MapUtils.isEmpty(settings)) {
      return Collections.emptyList();
    }
    return settings.entrySet()
                   .stream()
                   .sorted(Comparator.comparingLong(entry -> NumberUtils.toLong(String.valueOf(entry.getValue().getValue()))))
                   .map(Map.Entry::getKey)
                   .toList();
  }

  /**
   * @param pageReference page reference of the hidden application instance
   * @param language user language, when available
   * @return the label of the site containing the hidden application instance,
   *         else its name
   */
  private String getSiteLabel(String pageReference, String language) {
    SiteKey siteKey = PageKey.parse(pageReference).getSite();
    PortalConfig portalConfig = layoutService.getPortalConfig(siteKey);
    // A missing site configuration yields a null label rather than a name.
    if (portalConfig == null) {
      return null;
    }
    String label = portalConfig.getLabel();
    if (ExpressionUtil.isResourceBindingExpression(label)) {
      ResourceBundle bundle =
                            resourceBundleManager.getNavigationResourceBundle(StringUtils.isBlank(language) ? Locale.ENGLISH.toLanguageTag()
                                                                                                            : language,
                                                                              siteKey.getTypeName(),
                                                                              siteKey.getName());
      label = bundle == null ? null : ExpressionUtil.getExpressionValue(bundle, label);
    }
    // The site name is returned when the label is blank or is still an unresolved resource
    // expression after the bundle lookup.
    return StringUtils.isBlank(label) || ExpressionUtil.isResourceBindingExpression(label) ? portalConfig.getName() : label;
  }

  /**
   * @param type application type
   * @return {@link HiddenApplicationPlugin} matching the type, else null
   */
  private HiddenApplicationPlugin getPlugin(String type) {
    // A blank type never matches a plugin.
    return StringUtils.isBlank(type) ? null
                                     : plugins.stream()
                                              .filter(plugin -> StringUtils.equals(type, plugin.getApplicationType()))
                                              .findFirst()
                                              .orElse(null);
  }

  /**
   * @param username user identifier
   * @return {@link Identity} matching the username, else null
   */
  private Identity getIdentity(String username) {
    return StringUtils.isBlank(username) ? null : identityRegistry.getIdentity(username);
  }

  private String toKey(String type, String name) {
    // Null parts are concatenated as the text "null", so they produce a key rather than an error.
    return type + KEY_SEPARATOR + name;
  }

}
