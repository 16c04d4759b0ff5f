/*
 * Drives the attachment REST resource through the REST engine against a mocked attachment service
 * that serves one 1000-byte video file, and checks the HTTP answers to conditional and range
 * headers. Each test builds request headers, calls service with a byte-array writer, then reads
 * the status, the response headers and the body the writer captured. A range answers 206 with its
 * slice, an If-Range naming another tag falls back to 200 with the whole file, a matching
 * If-None-Match gives 304, and a failed If-Match gives 412.
 */
package org.welvelix.social.rest.impl.attachment;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MultivaluedMap;

import org.welvelix.services.rest.impl.ContainerResponse;
import org.welvelix.services.rest.impl.MultivaluedMapImpl;
import org.welvelix.services.rest.tools.ByteArrayContainerResponseWriter;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;
import org.welvelix.social.service.test.AbstractResourceTest;

public class AttachmentRestEngineTest extends AbstractResourceTest { // NOSONAR

  private static final String     TYPE    = "contentBlock";

  private static final String     OBJECT  = "block";

  private static final String     FILE    = "5";

  private static final long       UPDATED = 1234L;

  /**
   * Long.hashCode of 1234 is 1234, so the tag is "1234-0x0", the value the engine is expected to
   * send and compare as the file's entity tag.
   */
  private static final String     TAG     = Long.valueOf(UPDATED).hashCode() + "-0x0";

  private static final String     URL     = "/v1/social/attachments/contentBlock/block/5";

  /**
   * Its length is the file size the mocked detail reports, so Content-Range totals and whole-file
   * bodies are checked against 1000.
   */
  private static final byte[]     CONTENT = new byte[1000];

  private AttachmentService       attachmentService;

  @Override
  public void setUp() throws Exception { // NOSONAR
    super.setUp();

    for (int i = 0; i < CONTENT.length; i++) {
      // Each byte holds its own index, wrapping past 127, so a slice copied from a wrong offset
      // within the first 256 bytes would not equal the expected copy.
      CONTENT[i] = (byte) i;
    }

    attachmentService = mock(AttachmentService.class);

    when(attachmentService.getAttachment(eq(TYPE), eq(OBJECT), eq(FILE), any()))
                                                                                               .thenReturn(new ObjectAttachmentDetail(FILE,
                                                                                                                                      "video.mp4",
                                                                                                                                      "video/mp4",
                                                                                                                                      CONTENT.length,
                                                                                                                                      UPDATED,
                                                                                                                                      "john"));
    // thenAnswer builds a fresh stream for every call, since a shared stream would already be
    // consumed if the resource opened it more than once.
    when(attachmentService.getAttachmentInputStream(eq(TYPE), eq(OBJECT), eq(FILE), eq("0x0"), any()))
                                                                                                                        .thenAnswer(invocation -> new ByteArrayInputStream(CONTENT));

    addResource(new AttachmentRest(attachmentService), null);
    // The session user is the same name the mocked detail carries.
    startSessionAs("john");
  }

  @Override
  public void tearDown() throws Exception { // NOSONAR
    // The resource is removed so the next setUp can register a new one bound to its own mock.
    removeResource(AttachmentRest.class);
    super.tearDown();
  }

  public void testARangeHeaderIsAnsweredWithThePartAskedThroughTheEngine() throws Exception {
    MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
    headers.putSingle("Range", "bytes=100-199");

    ByteArrayContainerResponseWriter writer = new ByteArrayContainerResponseWriter();
    ContainerResponse response = service("GET", URL, "", headers, null, null, writer);

    assertEquals(206, response.getStatus());
    // Both bounds are inclusive and the total after the slash is the full file length.
    assertEquals("bytes 100-199/1000", String.valueOf(writer.getHeaders().getFirst("Content-Range")));
    // Inclusive bounds 100 to 199 give 199 - 100 + 1 = 100 bytes.
    assertEquals("100", String.valueOf(writer.getHeaders().getFirst("Content-Length")));
    assertEquals("bytes", String.valueOf(writer.getHeaders().getFirst("Accept-Ranges")));
    // copyOfRange excludes its end index, so 200 yields bytes 100 through 199.
    assertTrue(Arrays.equals(Arrays.copyOfRange(CONTENT, 100, 200), writer.getBody()));
  }

  public void testARangeForAnotherTagIsAnsweredWithTheWholeFileThroughTheEngine() throws Exception {
    MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
    headers.putSingle("Range", "bytes=100-199");
    headers.putSingle("If-Range", "\"other\"");

    ByteArrayContainerResponseWriter writer = new ByteArrayContainerResponseWriter();
    ContainerResponse response = service("GET", URL, "", headers, null, null, writer);

    // "other" differs from the file's tag, so the range is dropped and the full file is sent with
    // status 200.
    assertEquals(200, response.getStatus());
    assertNull(writer.getHeaders().getFirst("Content-Range"));
    assertTrue(Arrays.equals(CONTENT, writer.getBody()));
  }

  public void testTheTagAnsweredMakesTheEngineAnswerNotModified() throws Exception {
    MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
    headers.putSingle("If-None-Match", "\"" + TAG + "\"");

    ByteArrayContainerResponseWriter writer = new ByteArrayContainerResponseWriter();
    ContainerResponse response = service("GET", URL, "", headers, null, null, writer);

    assertEquals(304, response.getStatus());
    // A 304 carries no body, and the writer may hold either null or an empty array.
    assertEquals(0, writer.getBody() == null ? 0 : writer.getBody().length);

    // The not modified answer keeps the cache rule of the file
    CacheControl cacheControl = (CacheControl) writer.getHeaders().getFirst("Cache-Control");
    assertTrue(cacheControl.isPrivate());
    // 7 * 24 * 3600 = 604800 seconds, one week.
    assertEquals(7 * 24 * 3600, cacheControl.getMaxAge());
  }

  public void testAFailedIfMatchIsAnsweredByTheEngineWithoutCaching() throws Exception {
    // The file is made public so the test shows the failure answer is still private.
    when(attachmentService.isPublic(TYPE, OBJECT)).thenReturn(true);

    MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
    headers.putSingle("If-Match", "\"other\"");

    ByteArrayContainerResponseWriter writer = new ByteArrayContainerResponseWriter();
    ContainerResponse response = service("GET", URL, "", headers, null, null, writer);

    assertEquals(412, response.getStatus());

    // Even the failing of a public file belongs to whoever asked
    CacheControl cacheControl = (CacheControl) writer.getHeaders().getFirst("Cache-Control");
    assertTrue(cacheControl.isPrivate());
    assertTrue(cacheControl.isNoCache());
    // JAX-RS CacheControl reports -1 when no max-age was set.
    assertEquals(-1, cacheControl.getMaxAge());
  }
}
