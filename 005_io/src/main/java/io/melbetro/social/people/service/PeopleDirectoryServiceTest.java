package io.melbetro.social.people.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.config.UserPortalConfigService;
import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.security.Identity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The runner fails a test on any stubbing it never uses, so stubbings the service must not reach
 * are marked lenient.
 */
@RunWith(MockitoJUnitRunner.class)
public class PeopleDirectoryServiceTest {

  private static final String USERNAME      = "john";

  private static final String WINDOW_ID     = "42";

  private static final SiteKey SITE_KEY     = SiteKey.portal("dw");

  private static final PageKey PAGE_KEY     = new PageKey(SITE_KEY, "people");

  // Edit permission of a space's pages, naming the space's publishers
  private static final String SPACE_PUBLISHERS = "publisher:/spaces/team";

  @Mock
  private UserACL             userAcl;

  @Mock
  private LayoutService       layoutService;

  @Mock
  private UserPortalConfigService userPortalConfigService;

  /**
   * The identity is only ever returned by getUserIdentity for USERNAME, so every edit right below
   * is stubbed against it.
   */
  @Mock
  private Identity            identity;

  @InjectMocks
  private PeopleDirectoryService peopleDirectoryService;

  @Before
  public void setUp() {
    // Lenient as some tests never resolve the acting user
    lenient().when(userAcl.getUserIdentity(USERNAME)).thenReturn(identity);
  }

  @Test
  public void canEditSettingsWithPageEditRightWhenThePageHoldsTheWindow() {
    // Given
    Page page = pageHolding(WINDOW_ID);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWithoutPageEditRightWhenThePageHoldsTheWindow() {
    // Given
    Page page = pageHolding(WINDOW_ID);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    PortalConfig site = siteHolding(WINDOW_ID);
    // Stubbed to grant the site edit right, so the assertion would flip if the service fell back
    // to the site once the page already holds the window.
    lenient().when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    // The site edit right must not be consulted once the page holds the window
    lenient().when(userAcl.hasEditPermission(site, identity)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    // The page's answer is final: a page that holds the window never falls through to the site
    // check, even when the page right is refused.
    verify(userAcl, never()).hasEditPermission(any(PortalConfig.class), any(Identity.class));
  }

  @Test
  public void pageEditRightDoesNotApplyToAWindowThePageDoesNotHold() {
    // Given
    Page page = pageHolding("other");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    // Neither the page nor the site layout holds the window
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(siteHolding("another"));

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    // The page edit right is not even asked when the page does not hold the window.
    verify(userAcl, never()).hasEditPermission(any(Page.class), any(Identity.class));
  }

  @Test
  public void canEditSettingsWithSiteEditRightWhenTheSiteLayoutHoldsTheWindow() {
    // Given
    Page page = pageHolding("other");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    PortalConfig site = siteHolding(WINDOW_ID);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWithoutSiteEditRightWhenTheSiteLayoutHoldsTheWindow() {
    // Given
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig site = siteHolding(WINDOW_ID);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(false);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void canEditSettingsWhenNamedBySpacePageEditPermissionWithoutThePortalEditRight() {
    // Given - a space page's edit permission names the space's publishers,
    // who may edit without the portal edit right
    Page page = spacePageHolding(WINDOW_ID);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    // Membership is checked against the page's edit permission string itself, here the space
    // publishers.
    when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWhenNotNamedBySpacePageEditPermission() {
    // Given - the user is not among the space page's publishers
    Page page = spacePageHolding(WINDOW_ID);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(false);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfANonSpacePageNamedByItsEditPermission() {
    // Given - the space publishers rule only applies to a space's group page
    Page page = pageHolding(WINDOW_ID);
    // A user page with the same edit permission gets no publishers exemption, even though
    // membership is granted.
    page.setOwnerType(PortalConfig.USER_TYPE);
    page.setOwnerId("mary");
    page.setEditPermission(SPACE_PUBLISHERS);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfANonSpaceGroupPageNamedByItsEditPermission() {
    // Given - the page is a group page, yet it does not belong to a space
    Page page = pageHolding(WINDOW_ID);
    page.setOwnerType(PortalConfig.GROUP_TYPE);
    // A group owner outside /spaces is not a space, so the exemption is refused.
    page.setOwnerId("/platform/users");
    page.setEditPermission(SPACE_PUBLISHERS);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfANonGroupPageOwnedUnderTheSpaces() {
    // Given - a page of another owner type under /spaces is not a space page
    Page page = pageHolding(WINDOW_ID);
    // Only a group-type owner under /spaces counts; a portal owner whose id looks like a space
    // does not.
    page.setOwnerType(PortalConfig.PORTAL_TYPE);
    page.setOwnerId("/spaces/marketing");
    page.setEditPermission(SPACE_PUBLISHERS);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfASiteLayoutNamedByItsEditPermission() {
    // Given - the space publishers rule does not apply to a site layout
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig site = siteHolding(WINDOW_ID);
    // Site layouts never get the publishers exemption, whatever their edit permission names.
    site.setEditPermission(SPACE_PUBLISHERS);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void displayedSiteUsesTheMetaSiteLayoutAndRight() {
    // Given - a displayed site is checked against the meta site's layout and
    // edit right
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig displayedSite = siteHolding("another");
    // For a displayed site, the meta site's layout and edit right are used instead of the site's
    // own. Here the displayed site lacks the window but the meta site holds it.
    displayedSite.setDisplayed(true);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(displayedSite);
    PortalConfig metaSite = siteHolding(WINDOW_ID);
    when(userPortalConfigService.getMetaPortalConfig()).thenReturn(metaSite);
    when(userAcl.hasEditPermission(metaSite, identity)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    // The displayed site's own right is never consulted.
    verify(userAcl, never()).hasEditPermission(displayedSite, identity);
  }

  @Test
  public void cannotEditSettingsOfAWindowHeldByNeitherPageNorSite() {
    // Given - even with every edit right, a window no layout holds can't be
    // edited
    when(layoutService.getPage(PAGE_KEY)).thenReturn(pageHolding("other"));
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(siteHolding("another"));
    // Every right is granted, so the false result can only come from no layout holding the window.
    lenient().when(userAcl.hasEditPermission(any(Page.class), any(Identity.class))).thenReturn(true);
    lenient().when(userAcl.hasEditPermission(any(PortalConfig.class), any(Identity.class))).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWithoutWindowOrUser() {
    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, null, USERNAME));
    // A null user and a user with no identity are refused alike.
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, null));
    // An unknown user resolves to a null identity and must be refused rather than fail.
    when(userAcl.getUserIdentity("unknown")).thenReturn(null);
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, "unknown"));
  }

  @Test
  public void normalizePageSizeAcceptsTheBounds() {
    // Then
    for (String value : List.of("1", "12", "50", " 7 ")) {
      // The expected value is the trimmed integer, for example " 7 " gives "7"; 1 and 50 are the
      // inclusive bounds.
      assertEquals(value, String.valueOf(Integer.parseInt(value.trim())),
                   peopleDirectoryService.normalizePageSize(value));
    }
  }

  @Test
  public void normalizePageSizeRefusesOutOfBounds() {
    // Then
    for (String value : List.of("0", "51", "-3", "abc", "", "12.5")) {
      IllegalArgumentException e = assertThrows(value, IllegalArgumentException.class,
                                                () -> peopleDirectoryService.normalizePageSize(value));
      assertEquals(value, "peopleDirectory.pageSize.outOfRange", e.getMessage());
    }
  }

  @Test
  public void getPageSizeClampsAStoredValue() {
    // Then - whatever the storage holds, the page size stays in bounds
    assertEquals(12L, peopleDirectoryService.getPageSize(null));
    assertEquals(12L, peopleDirectoryService.getPageSize("abc"));
    // Out-of-range stored values are clamped to the bounds rather than reset, for example -5 gives
    // 1 and 5000 gives 50.
    assertEquals(1L, peopleDirectoryService.getPageSize("-5"));
    assertEquals(50L, peopleDirectoryService.getPageSize("5000"));
    assertEquals(20L, peopleDirectoryService.getPageSize("20"));
  }

  @Test
  public void normalizeHeaderTranslationsKeepsLabelsAndDropsBlankOnes() {
    // When
    JSONObject stored = new JSONObject(peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"Our team\",\"fr\":\"  \",\"pt_BR\":\"Equipe\"}"));

    // Then
    assertEquals(2, stored.length());
    assertEquals("Our team", stored.getString("en"));
    assertEquals("Equipe", stored.getString("pt_BR"));
    // An empty input is stored as an empty object, not refused.
    assertEquals("{}", peopleDirectoryService.normalizeHeaderTranslations(""));
  }

  @Test
  public void normalizeHeaderTranslationsAcceptsTheMaximumLength() {
    // Given
    String label = "a".repeat(150);

    // Then
    assertEquals(label, new JSONObject(peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"" + label + "\"}")).getString("en"));
  }

  @Test
  public void normalizeHeaderTranslationsRefusesALabelTooLong() {
    // Given
    String label = "a".repeat(151);

    // Then
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"" + label + "\"}"));
    assertEquals("peopleDirectory.header.tooLong", e.getMessage());
  }

  @Test
  public void normalizeHeaderTranslationsRefusesAnInvalidValue() {
    // Then
    for (String value : List.of("not json",
                                "[\"en\"]",
                                "{\"en\":12}",
                                "{\"en\":{\"a\":\"b\"}}",
                                "{\"<script>\":\"x\"}")) {
      IllegalArgumentException e = assertThrows(value, IllegalArgumentException.class,
                                                () -> peopleDirectoryService.normalizeHeaderTranslations(value));
      assertEquals(value, "peopleDirectory.headerTranslations.invalid", e.getMessage());
    }
  }

  @Test
  public void getHeaderTranslationsReadsAnInvalidStoredValueAsNoHeader() {
    // Then - an invalid stored value reads as no header
    assertEquals("{}", peopleDirectoryService.getHeaderTranslations(null));
    // Unlike normalizeHeaderTranslations, reading a stored value that would be refused yields an
    // empty object instead of throwing.
    assertEquals("{}", peopleDirectoryService.getHeaderTranslations("{\"en\":12}"));
    assertEquals("Team", new JSONObject(peopleDirectoryService.getHeaderTranslations("{\"en\":\"Team\"}")).getString("en"));
  }

  /**
   * The window is an Application built with the window id, nested one container deep, so the
   * service must search inside containers, not just a layout's direct children.
   */
  private Page pageHolding(String windowId) {
    Page page = new Page();
    page.setChildren(new ArrayList<>(List.of(containerHolding(windowId))));
    return page;
  }

  private Page spacePageHolding(String windowId) {
    Page page = pageHolding(windowId);
    page.setOwnerType(PortalConfig.GROUP_TYPE);
    page.setOwnerId("/spaces/team");
    page.setEditPermission(SPACE_PUBLISHERS);
    return page;
  }

  private PortalConfig siteHolding(String windowId) {
    PortalConfig site = new PortalConfig();
    // A site holds the window through its portal layout's children, not through a page.
    site.getPortalLayout().setChildren(new ArrayList<>(List.of(containerHolding(windowId))));
    return site;
  }

  private Container containerHolding(String windowId) {
    Application application = new Application(windowId);
    Container container = new Container();
    container.setChildren(new ArrayList<>(List.of(application)));
    return container;
  }
}
