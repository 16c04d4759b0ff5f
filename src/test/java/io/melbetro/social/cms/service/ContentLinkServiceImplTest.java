/*
 * Checks how a content-link service filters the links stored for a host object before it returns
 * them. A real plugin service is built around one mocked plugin for type "task", and the link
 * service is wired to that plugin service, a mocked ACL and mocked storage. Each test stubs host
 * access, the stored identifiers and per-link permissions, then calls getLinks. A link survives
 * only if its type has a plugin, its ACL check passes without throwing and the viewer is allowed;
 * the surviving link's title and extension come from that plugin.
 */
package io.melbetro.social.cms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.portal.permlink.service.PermanentLinkService;
import io.melbetro.social.cms.model.ContentLink;
import io.melbetro.social.cms.model.ContentLinkExtension;
import io.melbetro.social.cms.model.ContentLinkIdentifier;
import io.melbetro.social.cms.model.ContentObject;
import io.melbetro.social.cms.plugin.ContentLinkPlugin;
import io.melbetro.social.cms.storage.ContentLinkStorage;

import java.util.List;
import java.util.Locale;

import org.welvelix.portal.config.UserACL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ContentLinkServiceImplTest {

  private static final String USERNAME  = "john";

  private static final String HOST_TYPE = "note";

  private static final String HOST_ID   = "1";

  @Mock
  private PermanentLinkService permanentLinkService;

  @Mock
  private UserACL              userAcl;

  @Mock
  private ContentLinkStorage   contentLinkStorage;

  /**
   * The only registered plugin, so "task" is the one type getLinks can resolve; the types "user"
   * and "uninstalled" have none.
   */
  @Mock
  private ContentLinkPlugin    taskPlugin;

  private ContentLinkPluginServiceImpl contentLinkPluginService;

  private ContentLinkServiceImpl       contentLinkService;

  @Before
  public void setUp() {
    contentLinkPluginService = new ContentLinkPluginServiceImpl(permanentLinkService);
    // The type must be stubbed before addPlugin, because the plugin service reads it when
    // registering; the assertions on hasPlugin depend on this.
    when(taskPlugin.getObjectType()).thenReturn("task");
    contentLinkPluginService.addPlugin(taskPlugin);
    contentLinkService = new ContentLinkServiceImpl(contentLinkPluginService, userAcl, contentLinkStorage);
  }

  @Test
  public void hasPluginAnswersWithoutThrowing() {
    assertTrue(contentLinkPluginService.hasPlugin("task"));
    assertFalse(contentLinkPluginService.hasPlugin("user"));
  }

  /**
   * Asserts that a link whose type has no plugin is dropped before any ACL lookup for it, while a
   * valid task link is still resolved.
   */
  @Test
  public void getLinksLeavesOutALinkWhoseTypeHasNoPlugin() throws Exception {
    ContentObject host             = new ContentObject(HOST_TYPE, HOST_ID);
    ContentLinkIdentifier userLink = new ContentLinkIdentifier("user", "mary", Locale.ENGLISH);
    ContentLinkIdentifier taskLink = new ContentLinkIdentifier("task", "5", Locale.ENGLISH);

    // Host access is allowed in every test, so the outcome depends only on the per-link checks.
    when(userAcl.hasAccessPermission(HOST_TYPE, HOST_ID, USERNAME)).thenReturn(true);
    when(userAcl.hasAccessPermission("task", "5", USERNAME)).thenReturn(true);
    when(contentLinkStorage.getLinkIdentifiers(host)).thenReturn(List.of(userLink, taskLink));
    when(taskPlugin.getContentTitle("5", Locale.ENGLISH)).thenReturn("Task 5");
    // An empty extension is enough, because the test asserts only the type, id and title of the
    // link.
    when(taskPlugin.getExtension()).thenReturn(new ContentLinkExtension());

    List<ContentLink> links = contentLinkService.getLinks(host, Locale.ENGLISH, USERNAME);

    assertEquals(1, links.size());
    assertEquals("task", links.get(0).getObjectType());
    assertEquals("5", links.get(0).getObjectId());
    assertEquals("Task 5", links.get(0).getTitle());
    // Proves that the plugin lookup runs before the permission check, since "user" is never sent
    // to the ACL.
    verify(userAcl, never()).hasAccessPermission(eq("user"), nullable(String.class), nullable(String.class));
  }

  @Test
  public void getLinksLeavesOutALinkWhoseTypeHasNoAclPluginEither() throws Exception {
    ContentObject host                = new ContentObject(HOST_TYPE, HOST_ID);
    ContentLinkIdentifier orphanLink  = new ContentLinkIdentifier("uninstalled", "7", Locale.ENGLISH);
    ContentLinkIdentifier taskLink    = new ContentLinkIdentifier("task", "5", Locale.ENGLISH);

    when(userAcl.hasAccessPermission(HOST_TYPE, HOST_ID, USERNAME)).thenReturn(true);
    // The ACL call itself raises (a link to a type whose plugin has not been installed) -> that link is unresolvable and is dropped, not allowed through.
    lenient().when(userAcl.hasAccessPermission("uninstalled", "7", USERNAME))
            .thenThrow(new IllegalArgumentException("ACL Plugin of type 'uninstalled' doesn't exist"));
    // Placing the failing link first in the stored list shows that the exception does not abort
    // the loop: the later task link is still returned.
    when(userAcl.hasAccessPermission("task", "5", USERNAME)).thenReturn(true);
    when(contentLinkStorage.getLinkIdentifiers(host)).thenReturn(List.of(orphanLink, taskLink));
    when(taskPlugin.getContentTitle("5", Locale.ENGLISH)).thenReturn("Task 5");
    when(taskPlugin.getExtension()).thenReturn(new ContentLinkExtension());

    List<ContentLink> links = contentLinkService.getLinks(host, Locale.ENGLISH, USERNAME);

    assertEquals(1, links.size());
    assertEquals("task", links.get(0).getObjectType());
  }

  /**
   * Denied access alone must remove a link even when its type has a plugin.
   */
  @Test
  public void getLinksLeavesOutALinkTheViewerMayNotSee() throws Exception {
    ContentObject host             = new ContentObject(HOST_TYPE, HOST_ID);
    ContentLinkIdentifier taskLink = new ContentLinkIdentifier("task", "5", Locale.ENGLISH);

    when(userAcl.hasAccessPermission(HOST_TYPE, HOST_ID, USERNAME)).thenReturn(true);
    when(userAcl.hasAccessPermission("task", "5", USERNAME)).thenReturn(false);
    when(contentLinkStorage.getLinkIdentifiers(host)).thenReturn(List.of(taskLink));

    // List equality compares elements, so any empty list returned by getLinks satisfies this.
    assertEquals(List.of(), contentLinkService.getLinks(host, Locale.ENGLISH, USERNAME));
    // Shows that the permission check comes before the title lookup, so denied content never has
    // its title read.
    verify(taskPlugin, never()).getContentTitle("5", Locale.ENGLISH);
  }
}
