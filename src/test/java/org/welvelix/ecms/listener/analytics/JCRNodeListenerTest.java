/*
 * Drives the JCR node listener's execute method with mocked items and event types, then checks
 * whether the file's key appears in the listener's shared static queue. Tests build a file with
 * file(), optionally a content child or a property on it, and wrap item and event type in a mocked
 * chain context. setUp clears the queue, sets the current user and installs a static
 * PortalContainer mock whose trash service the trash tests stub; tearDown undoes all three, so no
 * state carries over between tests. Two other tests compare the edited-property list with the
 * activity stream's list and read the action registration from the portal configuration.
 */
package org.welvelix.ecms.listener.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.observation.Event;

import org.apache.commons.chain.Context;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.documents.TrashService;
import org.welvelix.services.ext.action.InvocationContext;
import org.welvelix.services.jcr.observation.ExtendedEvent;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.wcm.ext.component.activity.listener.FileUpdateActivityListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Tests which property writes and checkins {@link JCRNodeListener} queues.
 */
public class JCRNodeListenerTest {

  private static final String FILE_PATH   = "/Groups/spaces/x/Documents/file.docx";
  /**
   * The expected key is the user set as the current conversation in setUp, then "@@", then the
   * file path, so changing either value means changing this constant.
   */
  private static final String QUEUE_KEY   = "john@@" + FILE_PATH;

  // event type of a checkin
  private static final int    CHECKIN     = ExtendedEvent.CHECKIN;

  /**
   * The static mock must be closed in tearDown, because Mockito refuses a second static mock of
   * the same class on the same thread.
   */
  private MockedStatic<PortalContainer> portalContainer;
  private TrashService                  trashService;

  @Before
  public void setUp() {
    // The queue is static, so entries left by an earlier test would distort the contains and size
    // assertions.
    JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.clear();

    ConversationState.setCurrent(new ConversationState(new Identity("john")));

    PortalContainer container = mock(PortalContainer.class);
    trashService = mock(TrashService.class);
    // As a plain mock the trash service answers false to isInTrash, so files count as outside the
    // trash unless a test stubs it.
    when(container.getComponentInstanceOfType(TrashService.class)).thenReturn(trashService);

    portalContainer = mockStatic(PortalContainer.class);
    portalContainer.when(PortalContainer::getInstance).thenReturn(container);
  }

  @After
  public void tearDown() {
    portalContainer.close();
    ConversationState.setCurrent(null);
    JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.clear();
  }

  @Test
  public void contentAndEditedPropertiesAreUpdates() {
    for (String name : new String[] {
        "jcr:data",
        "dc:description", "exo:title", "exo:summary", "exo:language",
        "dc:title", "dc:creator", "dc:source"
    }) {
      // The property name is the assertion message, so a failure names the property.
      assertTrue(name, JCRNodeListener.isEditedFileProperty(name));
    }
  }

  @Test
  public void listenerListMatchesTheActivityStreamList() throws Exception {
    // The activity-stream list is private, so it is read by reflection.
    Field field = FileUpdateActivityListener.class.getDeclaredField("editedField");
    field.setAccessible(true);
    // editedField is an instance field, so an activity listener is built just to read it.
    String[] streamList = (String[]) field.get(new FileUpdateActivityListener());

    // Arrays.asList equals the listener's list only if both hold the same names in the same order.
    assertEquals(Arrays.asList(streamList), JCRNodeListener.EDITED_FILE_PROPERTIES);
  }

  @Test
  public void otherPropertiesAreNotUpdates() {
    for (String name : new String[] {
        "exo:permissions",
        "exo:dateModified", "exo:lastModifiedDate", "exo:lastModifier",
        "exo:name",
        "exo:hiddenable",
        "jcr:mimeType",
        null
    }) {
      assertFalse(String.valueOf(name), JCRNodeListener.isEditedFileProperty(name));
    }
  }

  @Test
  public void editorPropertyRemovalOnExistingFileIsNotQueued() throws Exception {
    // Removing a property that is not in the edited list, on a file that is not new, must leave
    // the queue untouched.
    Property property = property("exo:currentProvider", file(false));

    // execute returns true even when nothing is queued, so the queue contents, not the return
    // value, show the outcome.
    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_REMOVED)));

    assertFalse(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void modificationDateChangeOnExistingFileIsNotQueued() throws Exception {
    Property property = property("exo:lastModifiedDate", file(false));

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_CHANGED)));

    assertFalse(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void titleChangeOnExistingFileIsQueued() throws Exception {
    Property property = property("exo:title", file(false));

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_CHANGED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void sourceAddedOnExistingFileIsQueued() throws Exception {
    Property property = property("dc:source", file(false));

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_ADDED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void checkinOnExistingFileIsQueued() throws Exception {
    // For a checkin the current item is the file node itself, not a property.
    assertTrue(new JCRNodeListener().execute(context(file(false), CHECKIN)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void checkinAfterContentWriteIsQueuedOnce() throws Exception {
    // The content write and the checkin are two events over one queue entry:
    // the checkin must not add it a second time.
    Node file = file(false);
    // A content node of type nt:resource whose parent is the file is the shape under which a
    // jcr:data write is counted for that file.
    Node content = mock(Node.class);
    when(content.isNew()).thenReturn(false);
    when(content.isNodeType("nt:resource")).thenReturn(true);
    when(content.getPath()).thenReturn(FILE_PATH + "/jcr:content");
    when(content.getParent()).thenReturn(file);

    JCRNodeListener listener = new JCRNodeListener();
    assertTrue(listener.execute(context(property("jcr:data", content), Event.PROPERTY_CHANGED)));
    // The single entry is the file's key, reached from the content node through getParent.
    assertEquals(1, JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.size());

    assertTrue(listener.execute(context(file, CHECKIN)));
    // The size stays at one after the checkin, so the second event found the existing entry and
    // added nothing.
    assertEquals(1, JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.size());
    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void checkinOnFileInTrashIsNotQueued() throws Exception {
    Node file = file(false);
    // Only this exact mock is stubbed as trashed, since the other tests leave isInTrash returning
    // false.
    when(trashService.isInTrash(file)).thenReturn(true);

    assertTrue(new JCRNodeListener().execute(context(file, CHECKIN)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.isEmpty());
  }

  @Test
  public void checkinOnNodeThatIsNotAFileIsNotQueued() throws Exception {
    Node parentFile = file(false);
    Node child = mock(Node.class);
    when(child.isNew()).thenReturn(false);
    // The child is neither nt:file nor nt:resource, so its checkin is not queued even though its
    // parent is a file.
    when(child.isNodeType("nt:file")).thenReturn(false);
    when(child.isNodeType("nt:resource")).thenReturn(false);
    when(child.getPath()).thenReturn(FILE_PATH + "/child");
    when(child.getParent()).thenReturn(parentFile);

    assertTrue(new JCRNodeListener().execute(context(child, CHECKIN)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.isEmpty());
  }

  @Test
  public void actionIsRegisteredForCheckin() throws Exception {
    // The event types declared just before the listener class name must include checkin.
    try (InputStream stream = getClass().getClassLoader().getResourceAsStream("conf/portal/configuration.xml")) {
      String configuration = new String(stream.readAllBytes(), StandardCharsets.UTF_8);

      int action = configuration.indexOf(JCRNodeListener.class.getName());
      // Searching backwards from the class name finds the nearest preceding "eventTypes", so the
      // substring covers only this action's declaration; with "eventTypes" at 100 and the class
      // name at 180, registered is characters 100 to 179.
      int eventTypes = configuration.lastIndexOf("eventTypes", action);
      String registered = configuration.substring(eventTypes, action);

      assertTrue(registered, registered.contains("checkin"));
    }
  }

  /**
   * A property written on a trashed file is still queued, while a checkin on a trashed file is
   * not, as the test above shows.
   */
  @Test
  public void propertyWrittenOnFileInTrashIsQueued() throws Exception {
    Node file = file(false);
    when(trashService.isInTrash(file)).thenReturn(true);
    Property property = property("exo:restorePath", file);

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_ADDED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void propertyWrittenOnNewNodeIsQueued() throws Exception {
    // On a new node the property name does not matter: the next test queues a property outside the
    // edited list as well.
    Property property = property("exo:title", file(true));

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_ADDED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void nonEditedPropertyWrittenOnNewNodeIsQueued() throws Exception {
    Property property = property("exo:dateModified", file(true));

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_ADDED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  @Test
  public void contentChangeOnExistingFileIsQueued() throws Exception {
    Node file = file(false);
    Node content = mock(Node.class);
    when(content.isNew()).thenReturn(false);
    when(content.isNodeType("nt:resource")).thenReturn(true);
    when(content.getPath()).thenReturn(FILE_PATH + "/jcr:content");
    when(content.getParent()).thenReturn(file);

    Property property = property("jcr:data", content);

    assertTrue(new JCRNodeListener().execute(context(property, Event.PROPERTY_CHANGED)));

    assertTrue(JCRNodeListener.CURRENTLY_PROCESSING_NODE_PATH_QUEUE.contains(QUEUE_KEY));
  }

  /**
   * Builds an nt:file mock at FILE_PATH whose parent is a root node at "/", so getParent never
   * returns null.
   */
  private Node file(boolean isNew) throws Exception {
    Node file = mock(Node.class);
    when(file.isNew()).thenReturn(isNew);
    when(file.isNodeType("nt:file")).thenReturn(true);
    when(file.isNodeType("nt:resource")).thenReturn(false);
    when(file.getPath()).thenReturn(FILE_PATH);

    Node root = mock(Node.class);
    when(root.getPath()).thenReturn("/");
    when(file.getParent()).thenReturn(root);

    return file;
  }

  private Property property(String name, Node parent) throws Exception {
    Property property = mock(Property.class);
    when(property.getName()).thenReturn(name);
    when(property.getParent()).thenReturn(parent);
    return property;
  }

  /**
   * The event type is stored boxed under EVENT and the item under CURRENT_ITEM; the mock returns
   * null for any other key.
   */
  private Context context(Item item, int eventType) {
    Context context = mock(Context.class);
    when(context.get(InvocationContext.CURRENT_ITEM)).thenReturn(item);
    when(context.get(InvocationContext.EVENT)).thenReturn(eventType);
    return context;
  }
}
