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

  private static final String        USERNAME        = "john";

  private static final String        WINDOW_ID       = "42";

  private static final SiteKey       SITE_KEY        = SiteKey.portal("dw");

  private static final PageKey       PAGE_KEY        = new PageKey(SITE_KEY, "people");

  // Edit permission of a space's pages, naming the space's publishers
  private static final String        SPACE_PUBLISHERS = "publisher:/spaces/team";

  @Mock
  private UserACL                    userAcl;

  @Mock
  private LayoutService              layoutService;

  @Mock
  private UserPortalConfigService    userPortalConfigService;

  /**
   * The identity is only ever returned by getUserIdentity for USERNAME, so every edit right below
   * is stubbed against it.
   */
  @Mock
  private Identity                   identity;

  @InjectMocks
  private PeopleDirectoryService     peopleDirectoryService;

  @Before
  public void setUp() {
    // Lenient because several tests return before any identity is resolved, such as a null window
    // or user, and the strict runner would fail on an unused stub.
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
    // The site holds the window and would grant the right, so a false result shows that once the
    // page holds the window, the page alone decides.
    lenient().when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    // Lenient because this stub must stay unused; the verify below checks that no site right is
    // asked.
    lenient().when(userAcl.hasEditPermission(site, identity)).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    verify(userAcl, never()).hasEditPermission(any(PortalConfig.class), any(Identity.class));
  }

  @Test
  public void pageEditRightDoesNotApplyToAWindowThePageDoesNotHold() {
    // Given - neither the page nor the site layout holds the window
    Page page = pageHolding("other");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    // The page right is never asked when the page lacks the window, so the page cannot grant
    // rights over another layout's window.
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(siteHolding("another"));

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    verify(userAcl, never()).hasEditPermission(any(Page.class), any(Identity.class));
  }

  @Test
  public void canEditSettingsWithSiteEditRightWhenTheSiteLayoutHoldsTheWindow() {
    // Given
    when(layoutService.getPage(PAGE_KEY)).thenReturn(pageHolding("other"));
    PortalConfig site = siteHolding(WINDOW_ID);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWithoutSiteEditRightWhenTheSiteLayoutHoldsTheWindow() {
    // Given
    // A missing page falls through to the site layout check.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig site = siteHolding(WINDOW_ID);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(false);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void canEditSettingsWhenNamedBySpacePageEditPermissionWithoutThePortalEditRight() {
    // Given
    // Group page owned by /spaces/team whose edit permission is exactly "publisher:/spaces/team".
    // This is the only shape the tests let grant the right through membership.
    Page page = spacePageHolding(WINDOW_ID);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    // Membership in the group named by the page's edit permission grants the right, even when the
    // portal edit right is refused.
    when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void canEditSettingsOfASpacePageWithThePortalEditRightWhateverItsEditPermission() {
    Page page = spacePageHolding(WINDOW_ID);
    // "Everyone" is not an accepted space shape, yet the portal edit right still grants, so that
    // right does not depend on the permission's shape.
    page.setEditPermission("Everyone");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(true);

    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfASpacePageWhoseEditPermissionIsEveryone() {
    assertSpacePageEditPermissionGrantsNothing("Everyone");
  }

  @Test
  public void cannotEditSettingsOfASpacePageWhoseEditPermissionNamesAnotherGroup() {
    assertSpacePageEditPermissionGrantsNothing("publisher:/spaces/other");
    assertSpacePageEditPermissionGrantsNothing("*:/platform/users");
    // A sub-group of the owning space is refused, so the match is on the exact owner group, not a
    // prefix.
    assertSpacePageEditPermissionGrantsNothing("member:/spaces/team/sub");
  }

  @Test
  public void cannotEditSettingsOfASpacePageWhoseEditPermissionIsTheBareSpaceGroup() {
    // A bare group without a membership type is refused.
    assertSpacePageEditPermissionGrantsNothing("/spaces/team");
  }

  @Test
  public void cannotEditSettingsOfASpacePageWhoseEditPermissionIsAList() {
    // Lists are refused whatever the separator, even when the first entry would match.
    assertSpacePageEditPermissionGrantsNothing("publisher:/spaces/team,member:/spaces/other");
    assertSpacePageEditPermissionGrantsNothing("publisher:/spaces/team;member:/spaces/other");
  }

  /**
   * Membership is stubbed true for the given permission, so a false result comes from the
   * permission's shape being refused, not from the user lacking membership.
   */
  private void assertSpacePageEditPermissionGrantsNothing(String editPermission) {
    Page page = spacePageHolding(WINDOW_ID);
    page.setEditPermission(editPermission);
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, editPermission)).thenReturn(true);

    assertFalse(editPermission,
                peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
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
    // Given
    Page page = pageHolding(WINDOW_ID);
    // The membership path applies only to group-owned pages under /spaces; user, non-space group
    // and portal owners are refused even when their permission names the user.
    page.setOwnerType(PortalConfig.USER_TYPE);
    page.setOwnerId("mary");
    page.setEditPermission("publisher:mary");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, "publisher:mary")).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));

    // A user page whose edit permission names the space publishers gets no publishers exemption
    // either, even though membership is granted.
    page.setEditPermission(SPACE_PUBLISHERS);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfANonSpaceGroupPageNamedByItsEditPermission() {
    // Given - the page is a group page, yet it does not belong to a space
    Page page = pageHolding(WINDOW_ID);
    page.setOwnerType(PortalConfig.GROUP_TYPE);
    page.setOwnerId("/platform/users");
    page.setEditPermission("publisher:/platform/users");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, "publisher:/platform/users")).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));

    // Naming the space publishers does not help either.
    page.setEditPermission(SPACE_PUBLISHERS);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfANonGroupPageOwnedUnderTheSpaces() {
    // Given
    Page page = pageHolding(WINDOW_ID);
    // A portal-owned page is refused even though its owner id looks like a space group, so the
    // owner type is checked as well as the id.
    page.setOwnerType(PortalConfig.PORTAL_TYPE);
    page.setOwnerId("/spaces/marketing");
    page.setEditPermission("publisher:/spaces/marketing");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(page);
    when(userAcl.hasEditPermission(page, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, "publisher:/spaces/marketing")).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));

    // Naming the space publishers does not help either.
    page.setEditPermission(SPACE_PUBLISHERS);
    lenient().when(userAcl.isMemberOf(identity, SPACE_PUBLISHERS)).thenReturn(true);
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsOfASiteLayoutNamedByItsEditPermission() {
    // Given
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig site = siteHolding(WINDOW_ID);
    // A site layout's edit permission never grants through membership. Only the site edit right
    // counts.
    site.setEditPermission("publisher:/spaces/team");
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(userAcl.hasEditPermission(site, identity)).thenReturn(false);
    lenient().when(userAcl.isMemberOf(identity, "publisher:/spaces/team")).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void displayedSiteUsesTheMetaSiteLayoutAndRight() {
    // Given
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    PortalConfig displayedSite = siteHolding("another");
    // For a displayed site, both the layout searched and the right asked come from the meta site.
    // The displayed site's own right is never consulted. Here the displayed site lacks the window
    // but the meta site holds it.
    displayedSite.setDisplayed(true);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(displayedSite);

    PortalConfig metaSite = siteHolding(WINDOW_ID);
    when(userPortalConfigService.getMetaPortalConfig()).thenReturn(metaSite);
    when(userAcl.hasEditPermission(metaSite, identity)).thenReturn(true);

    // Then
    assertTrue(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
    verify(userAcl, never()).hasEditPermission(displayedSite, identity);
  }

  @Test
  public void cannotEditSettingsOfAWindowHeldByNeitherPageNorSite() {
    // Given
    when(layoutService.getPage(PAGE_KEY)).thenReturn(pageHolding("other"));
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(siteHolding("another"));
    // Every right is granted here, so only the missing window can make the result false.
    lenient().when(userAcl.hasEditPermission(any(Page.class), any(Identity.class))).thenReturn(true);
    lenient().when(userAcl.hasEditPermission(any(PortalConfig.class), any(Identity.class))).thenReturn(true);

    // Then
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, USERNAME));
  }

  @Test
  public void cannotEditSettingsWithoutWindowOrUser() {
    // Then
    // A null window, a null user, or a user with no identity always yields false rather than an
    // error.
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, null, USERNAME));
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, null));
    when(userAcl.getUserIdentity("unknown")).thenReturn(null);
    assertFalse(peopleDirectoryService.canEditSettings(PAGE_KEY, SITE_KEY, WINDOW_ID, "unknown"));
  }

  @Test
  public void normalizePageSizeAcceptsTheBounds() {
    // Then
    for (String value : List.of("1", "12", "50", " 7 ")) {
      // The expected value is the trimmed integer, so " 7 " normalizes to "7". Bounds 1 and 50 are
      // inclusive.
      assertEquals(value, String.valueOf(Integer.parseInt(value.trim())),
                   peopleDirectoryService.normalizePageSize(value));
    }
  }

  @Test
  public void normalizePageSizeRefusesOutOfBounds() {
    // Then
    // Zero, 51, negatives, non-numbers, empty text and decimals all throw with the same message
    // key.
    for (String value : List.of("0", "51", "-3", "abc", "", "12.5")) {
      var e = assertThrows(value, IllegalArgumentException.class,
                            () -> peopleDirectoryService.normalizePageSize(value));
      assertEquals(value, "peopleDirectory.pageSize.outOfRange", e.getMessage());
    }
  }

  @Test
  public void getPageSizeClampsAStoredValue() {
    // Then
    // Reading never throws. Null or unparsable values give 12, and numbers are clamped into 1..50,
    // so -5 gives 1 and 5000 gives 50.
    assertEquals(12L, peopleDirectoryService.getPageSize(null));
    assertEquals(12L, peopleDirectoryService.getPageSize("abc"));
    assertEquals(1L, peopleDirectoryService.getPageSize("-5"));
    assertEquals(50L, peopleDirectoryService.getPageSize("5000"));
    assertEquals(20L, peopleDirectoryService.getPageSize("20"));
  }

  /** The header translations map language to label */
  @Test
  public void normalizeHeaderTranslationsKeepsLabelsAndDropsBlankOnes() {
    // When
    // The "fr" label is only spaces and is dropped, leaving 2 entries. Empty input stores "{}".
    JSONObject stored = new JSONObject(peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"Our team\","
        + "\"fr\":\"  \",\"pt_BR\":\"Equipe\"}"));

    // Then
    assertEquals(2, stored.length());
    assertEquals("Our team", stored.getString("en"));
    assertEquals("Equipe", stored.getString("pt_BR"));
    assertEquals("{}", peopleDirectoryService.normalizeHeaderTranslations(""));
  }

  @Test
  public void normalizeHeaderTranslationsAcceptsTheMaximumLength() {
    // Given
    // 150 characters is the longest label accepted.
    String label = "a".repeat(150);

    // Then
    assertEquals(label,
                 new JSONObject(peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"" + label + "\"}"))
                                                                                              .getString("en"));
  }

  /** A label exceeding the maximum number of characters is refused */
  @Test
  public void normalizeHeaderTranslationsRefusesALabelTooLong() {
    // Given
    // One character over the limit, 151, is refused rather than cut.
    String label = "a".repeat(151);

    // Then
    var e = assertThrows(IllegalArgumentException.class,
                         () -> peopleDirectoryService.normalizeHeaderTranslations("{\"en\":\"" + label + "\"}"));
    assertEquals("peopleDirectory.header.tooLong", e.getMessage());
  }

  /** Anything but a map of language to label is refused */
  @Test
  public void normalizeHeaderTranslationsRefusesAnInvalidValue() {
    // Then
    // Refused values include non-JSON, an array, non-string labels and a key like "<script>". A
    // key such as "pt_BR" is accepted.
    for (String value : List.of("not json", "[\"en\"]", "{\"en\":12}", "{\"en\":{\"a\":\"b\"}}", "{\"<script>\":\"x\"}")) {
      var e = assertThrows(value, IllegalArgumentException.class,
                           () -> peopleDirectoryService.normalizeHeaderTranslations(value));
      assertEquals(value, "peopleDirectory.headerTranslations.invalid", e.getMessage());
    }
  }

  /** The reader degrades instead of throwing on an invalid stored value */
  @Test
  public void getHeaderTranslationsReadsAnInvalidStoredValueAsNoHeader() {
    // Then
    assertEquals("{}", peopleDirectoryService.getHeaderTranslations(null));
    // A stored non-string label makes the whole value read as "{}" instead of throwing.
    assertEquals("{}", peopleDirectoryService.getHeaderTranslations("{\"en\":12}"));
    assertEquals("Team", new JSONObject(peopleDirectoryService.getHeaderTranslations("{\"en\":\"Team\"}"))
                                                                                                .getString("en"));
  }

  /**
   * The window, an Application built with the window id, sits one container deep, so the holding
   * check must search inside containers, not just the top-level children.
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
    // This is the one permission shape the tests accept, naming the page's own space group.
    page.setEditPermission(SPACE_PUBLISHERS);
    return page;
  }

  private PortalConfig siteHolding(String windowId) {
    PortalConfig site = new PortalConfig();
    // The window goes into the site's portal layout, which is where the site-level check looks.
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
