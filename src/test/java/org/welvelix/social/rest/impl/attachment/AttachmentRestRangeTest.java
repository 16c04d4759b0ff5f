/*
 * Tests how AttachmentRest.getAttachment answers byte-range requests, which cache headers it sets,
 * and which status codes its error answers carry, using a mocked AttachmentService and JAX-RS
 * Request. setUp fills a 1000-byte content and wraps it in a stream that records close(). It sets
 * the current ConversationState and stubs the service's detail and "0x0" stream lookups for that
 * identity. Each test calls the resource, mostly through get(), which varies only the Range and
 * If-Range values. It then reads status, headers and body through the small helpers at the end.
 * tearDown must run after each test so the identity set in setUp does not stay on the thread.
 */
package org.welvelix.social.rest.impl.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.file.services.FileNotReadyException;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * MockitoJUnitRunner fails a test on stubs it never uses, hence lenient() for the stubs some tests
 * never reach.
 */
@RunWith(MockitoJUnitRunner.class)
public class AttachmentRestRangeTest { // NOSONAR

  /**
   * The stubs match TYPE, OBJECT and FILE by equality, so a call with other values gets Mockito's
   * default null instead of the detail or stream.
   */
  private static final String          TYPE                   = "contentBlock";

  private static final String          OBJECT                 = "block";

  private static final String          FILE                   = "5";

  /**
   * The detail reports this as its updated value, and TAG is derived from it, so changing it
   * changes the expected ETag.
   */
  private static final long            UPDATED                = 1234L;

  /**
   * As in the engine test this is "1234-0x0", since a Long of 1234 hashes to 1234.
   */
  private static final String          TAG                    = Long.valueOf(UPDATED).hashCode() + "-0x0";

  /**
   * Its length of 1000 is the size that appears after the slash in every expected Content-Range.
   */
  private static final byte[]          CONTENT                = new byte[1000];

  @Mock
  private AttachmentService            attachmentService;

  /**
   * An unstubbed evaluatePreconditions returns Mockito's null, and the tests that expect 200 or
   * 206 rely on that to get past the precondition step.
   */
  @Mock
  private Request                      request;

  /**
   * The same instance is set as current in setUp and passed to every stub.
   */
  private final Identity               identity             = new Identity("john");

  /**
   * A new stream is built for each test, so closed starts false and the read position starts at
   * zero.
   */
  private CloseRecordingInputStream    stream;

  private AttachmentRest               attachmentRest;

  @Before
  public void setUp() throws Exception {
    // The byte at index i holds (byte) i, so the slices can be told apart; index 300 holds 44
    // because 300 wraps to 300 - 256.
    for (int i = 0; i < CONTENT.length; i++) {
      CONTENT[i] = (byte) i;
    }

    // Built after the fill so it wraps the filled array, which it does not copy.
    stream = new CloseRecordingInputStream(CONTENT);
    // The stubs match this same identity. tearDown clears it so it does not leak into later tests
    // on the thread.
    ConversationState.setCurrent(new ConversationState(identity));

    attachmentRest = new AttachmentRest(attachmentService);

    // lenient because tests such as the blank object one return before the service is asked for
    // anything.
    lenient().when(attachmentService.getAttachment(TYPE, OBJECT, FILE, identity)).thenReturn(detail("video/mp4"));
    // "0x0" is the size get() passes; the resized image test adds its own stub for "100x100".
    lenient().when(attachmentService.getAttachmentInputStream(TYPE, OBJECT, FILE, "0x0", identity)).thenReturn(stream);
  }

  @After
  public void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  public void theWholeFileSaysItAcceptsRangesAndStaysInTheUsersCache() throws Exception {
    // No Range and no If-Range, so the plain full-file answer is expected.
    Response response = get(null, null);

    assertEquals(200, response.getStatus());
    // The whole file is answered with the service stream itself, not a copy.
    assertSame(stream, response.getEntity());
    assertEquals("bytes", header(response, "Accept-Ranges"));

    // The whole file carries no Content-Range
    assertNull(header(response, "Content-Range"));
    assertEquals(new EntityTag(TAG), response.getMetadata().getFirst("ETag"));
    CacheControl cacheControl = cacheControl(response);
    assertTrue(cacheControl.isPrivate());
    assertFalse(cacheControl.isNoCache());
    // Seven days in seconds, 604800.
    assertEquals(7 * 24 * 3600, cacheControl.getMaxAge());
  }

  @Test
  public void theFileOfAPublicObjectMayBeKeptByASharedCache() throws Exception {
    // Unstubbed, isPublic returns false, which is why the other tests expect private.
    when(attachmentService.isPublic(TYPE, OBJECT)).thenReturn(true);

    CacheControl cacheControl = cacheControl(get(null, null));
    assertFalse(cacheControl.isPrivate());
    assertEquals(7 * 24 * 3600, cacheControl.getMaxAge());
  }

  @Test
  public void aRangeInsideTheFileIsAnsweredAlone() throws Exception {
    // Both ends of the range are inclusive.
    Response response = get("bytes=100-299", null);

    assertEquals(206, response.getStatus());
    assertEquals("bytes 100-299/1000", header(response, "Content-Range"));
    // 299 - 100 + 1 = 200 bytes.
    assertEquals("200", header(response, "Content-Length"));
    assertEquals("bytes", header(response, "Accept-Ranges"));
    assertEquals("video/mp4", header(response, "Content-Type"));

    // copyOfRange's end is exclusive, so 300 takes bytes 100 through 299.
    assertArrayEquals(Arrays.copyOfRange(CONTENT, 100, 300), body(response));

    // Nothing holds the other 800 bytes
    assertTrue(stream.closed);

    assertTrue(cacheControl(response).isPrivate());
    assertEquals(7 * 24 * 3600, cacheControl(response).getMaxAge());
  }

  @Test
  public void anOpenEndedRangeIsAnsweredToTheEnd() throws Exception {
    // With no end given, the last byte is 1000 - 1 = 999.
    Response response = get("bytes=900-", null);

    assertEquals(206, response.getStatus());
    assertEquals("bytes 900-999/1000", header(response, "Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(CONTENT, 900, 1000), body(response));
  }

  @Test
  public void aSuffixRangeIsAnsweredFromTheEnd() throws Exception {
    Response response = get("bytes=-10", null);

    assertEquals(206, response.getStatus());
    // The last 10 of 1000 bytes start at 1000 - 10 = 990.
    assertEquals("bytes 990-999/1000", header(response, "Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(CONTENT, 990, 1000), body(response));
  }

  @Test
  public void aRangeOutsideTheFileIsRefusedWithTheFileSizeAndReadsNothing() throws Exception {
    // Start 1000 equals the size, one byte past the last index 999, so no byte of the range
    // exists.
    Response response = get("bytes=1000-", null);

    assertEquals(416, response.getStatus());
    assertEquals("bytes */1000", header(response, "Content-Range"));
    assertNoCache(response);
    // An unsatisfiable range is decided from the stored size alone, before any content is opened.
    verify(attachmentService, never()).getAttachmentInputStream(any(), any(), any(), any(), any());
  }

  @Test
  public void aRangeAskedForAnotherTagThanTheFilesIsAnsweredWithTheWholeFile() throws Exception {
    // A former client asked for the block against the previous bytes ...
    Response stale = get("bytes=100-299", "\"0-0x0\"");

    assertEquals(200, stale.getStatus());
    assertSame(stream, stale.getEntity());

    // ... and now it asks again with the tag it is holding
    Response current = get("bytes=100-299", "\"" + TAG + "\"");

    assertEquals(206, current.getStatus());
  }

  @Test
  public void severalRangesAreAnsweredWithTheWholeFile() throws Exception {
    // Two ranges are asked for, yet the answer is the full file with status 200.
    Response response = get("bytes=0-99,200-299", null);

    assertEquals(200, response.getStatus());
    assertSame(stream, response.getEntity());
  }

  @Test
  public void aResizedImageAcceptsNoRange() throws Exception {
    // The resized image is read with the size "100x100", not "0x0".
    when(attachmentService.getAttachment(TYPE, OBJECT, FILE, identity)).thenReturn(detail("image/png"));
    when(attachmentService.getAttachmentInputStream(TYPE, OBJECT, FILE, "100x100", identity)).thenReturn(stream);

    // The size argument is "100x100" and a range is given, but the answer is still the full stream
    // with no Accept-Ranges.
    Response response = attachmentRest.getAttachment(null,
                                                     request,
                                                     TYPE,
                                                     OBJECT,
                                                     FILE,
                                                     null,
                                                     "100x100",
                                                     false,
                                                     "bytes=100-299",
                                                     null);

    assertEquals(200, response.getStatus());
    assertSame(stream, response.getEntity());
    assertNull(header(response, "Accept-Ranges"));
  }

  @Test
  public void aRangeIsRefusedToWhoMayNotReadTheObject() throws Exception {
    // Access to the object is checked before its content is read
    when(attachmentService.getAttachment(TYPE, OBJECT, FILE, identity)).thenThrow(new IllegalAccessException());

    Response response = get("bytes=100-299", null);

    assertEquals(401, response.getStatus());
    assertNoCache(response);
    verify(attachmentService, never()).getAttachmentInputStream(any(), any(), any(), any(), any());
  }

  @Test
  public void theNotModifiedAnswerCarriesTheCacheRuleOfTheFile() throws Exception {
    // thenAnswer builds a fresh builder on each call. Builders are mutable, so one shared builder
    // would carry the cache headers of the first answer into the second.
    when(request.evaluatePreconditions(new EntityTag(TAG))).thenAnswer(invocation -> Response.notModified());

    Response restricted = get(null, null);
    assertEquals(304, restricted.getStatus());
    assertTrue(cacheControl(restricted).isPrivate());
    assertEquals(7 * 24 * 3600, cacheControl(restricted).getMaxAge());

    // Stubbed after the first call, so only the second answer sees a public object.
    when(attachmentService.isPublic(TYPE, OBJECT)).thenReturn(true);
    Response open = get(null, null);
    assertEquals(304, open.getStatus());
    // The 304 follows the public rule just as the 200 does.
    assertFalse(cacheControl(open).isPrivate());

    verify(attachmentService, never()).getAttachmentInputStream(any(), any(), any(), any(), any());
  }

  @Test
  public void aFailedPreconditionOfAPublicFileIsNotCached() throws Exception {
    // A fresh builder for each call, for the same reason as in the test above.
    when(request.evaluatePreconditions(new EntityTag(TAG))).thenAnswer(invocation -> Response.status(412));
    // lenient because the refusal may be built without asking whether the object is public.
    lenient().when(attachmentService.isPublic(TYPE, OBJECT)).thenReturn(true);

    Response response = get(null, null);

    assertEquals(412, response.getStatus());
    assertNoCache(response);
    verify(attachmentService, never()).getAttachmentInputStream(any(), any(), any(), any(), any());
  }

  @Test
  public void aMissingObjectFileOrStoredContentIsNotFoundAndNotCached() throws Exception {
    // A null detail is the unknown-file case, answered 404 like a missing object.
    when(attachmentService.getAttachment(TYPE, OBJECT, FILE, identity)).thenReturn(null);

    Response unknownFile = get(null, null);
    assertEquals(404, unknownFile.getStatus());
    assertNoCache(unknownFile);

    // This stub replaces the one returning null for the next call.
    when(attachmentService.getAttachment(TYPE, OBJECT, FILE, identity)).thenThrow(new ObjectNotFoundException("gone"));

    Response unknownObject = get(null, null);
    assertEquals(404, unknownObject.getStatus());
    assertNoCache(unknownObject);
  }

  @Test
  public void aStoredContentThatIsGoneIsNotFoundRatherThanAnError() throws Exception {
    // The content of the object was deleted while the object is still there
    when(attachmentService.getAttachmentInputStream(TYPE, OBJECT, FILE, "0x0", identity))
                                                                                         .thenThrow(new NoSuchFileException("gone"));

    Response response = get(null, null);

    assertEquals(404, response.getStatus());
    assertNoCache(response);
  }

  @Test
  public void aFileNotReadyIsToAskAgainInFiveSeconds() throws Exception {
    when(attachmentService.getAttachmentInputStream(TYPE, OBJECT, FILE, "0x0", identity))
                                                                                         .thenThrow(new FileNotReadyException("copying"));

    // A range is asked for, but the stream failure decides the answer before any slicing.
    Response response = get("bytes=0-99", null);

    assertEquals(503, response.getStatus());
    // Retry-After is given in seconds.
    assertEquals("5", header(response, "Retry-After"));
    assertNoCache(response);
  }

  @Test
  public void aFileThatCannotBeReadIsAnErrorAndNotCached() throws Exception {
    // A plain IOException, unlike NoSuchFileException, gives 500.
    when(attachmentService.getAttachmentInputStream(TYPE, OBJECT, FILE, "0x0", identity)).thenThrow(new IOException("disk"));

    Response response = get(null, null);

    assertEquals(500, response.getStatus());
    assertNoCache(response);
  }

  @Test
  public void aRequestWithNoObjectIsRefusedAndNotCached() {
    // A blank object id is a bad request.
    Response response = attachmentRest.getAttachment(null, request, TYPE, " ", FILE, null, "0x0", false, null, null);

    assertEquals(400, response.getStatus());
    assertNoCache(response);
  }

  /**
   * Fixed to TYPE, OBJECT, FILE, size "0x0" and false; only Range and If-Range change between
   * calls.
   */
  private Response get(String range, String ifRange) {
    return attachmentRest.getAttachment(null, request, TYPE, OBJECT, FILE, null, "0x0", false, range, ifRange);
  }

  /**
   * The size given is CONTENT.length, 1000, and the updated value is UPDATED, from which TAG
   * comes.
   */
  private static ObjectAttachmentDetail detail(String mimeType) {
    return new ObjectAttachmentDetail(FILE, "video.mp4", mimeType, CONTENT.length, UPDATED, "john");
  }

  private static String header(Response response, String name) {
    // getMetadata holds Objects, so String.valueOf lets a header stored as a non-String value
    // compare with the expected text.
    List<Object> values = response.getMetadata().get(name);
    // An absent header reads as null.
    return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
  }

  private static CacheControl cacheControl(Response response) {
    // The tests rely on this header being stored as a CacheControl object; if it is absent this
    // returns null and the caller's assertions fail on it.
    return (CacheControl) response.getMetadata().getFirst("Cache-Control");
  }

  private static void assertNoCache(Response response) {
    CacheControl cacheControl = cacheControl(response);
    assertTrue(cacheControl.isPrivate());
    assertTrue(cacheControl.isNoCache());
    // -1 is CacheControl's value when no max-age has been set.
    assertEquals(-1, cacheControl.getMaxAge());
    // Error answers leave no-transform off.
    assertFalse(cacheControl.isNoTransform());
  }

  private static byte[] body(Response response) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ((StreamingOutput) response.getEntity()).write(output);
    return output.toByteArray();
  }

  /**
   * Records close() so a test can check the stream was released.
   */
  private static class CloseRecordingInputStream extends ByteArrayInputStream {

    /**
     * Read directly by the tests, since the outer class may reach the nested class's private
     * field.
     */
    private boolean closed;

    CloseRecordingInputStream(byte[] content) {
      super(content);
    }

    @Override
    public void close() throws IOException {
      closed = true;
      // Passes the call on so the stream keeps its usual close behaviour after the flag is set.
      super.close();
    }
  }
}
