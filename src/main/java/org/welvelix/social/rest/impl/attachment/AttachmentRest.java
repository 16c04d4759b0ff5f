package org.welvelix.social.rest.impl.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.file.services.FileNotReadyException;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

import io.melbetro.social.attachment.rest.model.ByteRange;
import io.melbetro.social.attachment.rest.util.ByteRangeUtils;

/**
 * Serves the files attached to objects, whole or by a single byte range, with
 * their entity tag and a cache rule of seven days.
 */
@Component
@Path("/v1/social/attachments")
public class AttachmentRest {

  private static final Log    LOG                 = ExoLogger.getLogger(AttachmentRest.class);

  /** The size asked for a file as stored; only such files are served by ranges. */
  private static final String ORIGINAL_SIZE       = "0x0";

  private static final int    CACHE_MAX_AGE       = 7 * 24 * 3600;

  private static final String RETRY_AFTER_SECONDS = "5";

  private static final int    BUFFER_SIZE         = 8192;

  private final AttachmentService attachmentService;

  public AttachmentRest(AttachmentService attachmentService) {
    this.attachmentService = attachmentService;
  }

  /**
   * @param uriInfo    request URI, not read
   * @param request    request, for its preconditions
   * @param objectType object type
   * @param objectId   object id
   * @param fileId     file id
   * @param version    version of the link, changed by the links when the file
   *                     changes so that caches fetch it anew; not read
   * @param size       "WxH" size of an image, "0x0" for the file as stored
   * @param download   true to have the file saved rather than shown
   * @param range      Range header
   * @param ifRange    If-Range header
   * @return the file, the part of it asked, or the error answer
   */
  @GET
  @Path("{objectType}/{objectId}/{fileId}")
  public Response getAttachment(@Context UriInfo uriInfo,
                                @Context Request request,
                                @PathParam("objectType") String objectType,
                                @PathParam("objectId") String objectId,
                                @PathParam("fileId") String fileId,
                                @QueryParam("v") String version,
                                @QueryParam("size") @DefaultValue(ORIGINAL_SIZE) String size,
                                @QueryParam("download") @DefaultValue("false") boolean download,
                                @HeaderParam("Range") String range,
                                @HeaderParam("If-Range") String ifRange) {
    if (StringUtils.isAnyBlank(objectType, objectId, fileId)) {
      return error(Status.BAD_REQUEST).build();
    }
    Identity identity = ConversationState.getCurrent().getIdentity();
    try {
      ObjectAttachmentDetail attachment = attachmentService.getAttachment(objectType, objectId, fileId, identity);
      if (attachment == null) {
        return error(Status.NOT_FOUND).build();
      }
      EntityTag eTag = new EntityTag(Long.valueOf(attachment.updated()).hashCode() + "-" + size);
      ResponseBuilder preconditions = request.evaluatePreconditions(eTag);
      if (preconditions != null) {
        boolean notModified = preconditions.build().getStatus() == Status.NOT_MODIFIED.getStatusCode();
        return preconditions.cacheControl(notModified ? fileCache(objectType, objectId) : noCache()).build();
      }
      boolean original = ORIGINAL_SIZE.equals(size);
      ByteRange byteRange = original && ByteRangeUtils.matches(ifRange, eTag.getValue()) ? ByteRangeUtils.parse(range,
                                                                                                               attachment.size())
                                                                                         : null;
      if (byteRange != null && !byteRange.satisfiable()) {
        return error(Status.REQUESTED_RANGE_NOT_SATISFIABLE).header("Content-Range", "bytes */" + attachment.size()).build();
      }
      CacheControl cacheControl = fileCache(objectType, objectId);
      InputStream stream = attachmentService.getAttachmentInputStream(objectType, objectId, fileId, size, identity);
      ResponseBuilder builder = byteRange == null ? Response.ok(stream)
                                                  : Response.status(Status.PARTIAL_CONTENT)
                                                            .entity(part(stream, byteRange))
                                                            .header("Content-Range",
                                                                    "bytes " + byteRange.start() + "-" + byteRange.end() + "/"
                                                                        + attachment.size())
                                                            .header("Content-Length", String.valueOf(byteRange.length()));
      if (original) {
        builder.header("Accept-Ranges", "bytes");
      }
      if (download) {
        builder.header("Content-Disposition", "attachment; filename=\"" + attachment.name().replace("\"", "") + "\"");
      }
      return builder.type(attachment.mimetype()).tag(eTag).cacheControl(cacheControl).build();
    } catch (IllegalAccessException e) {
      return error(Status.UNAUTHORIZED).build();
    } catch (ObjectNotFoundException | NoSuchFileException e) {
      return error(Status.NOT_FOUND).build();
    } catch (FileNotReadyException e) {
      return error(Status.SERVICE_UNAVAILABLE).header("Retry-After", RETRY_AFTER_SECONDS).build();
    } catch (IOException e) {
      LOG.warn("Can't read the file {} of {} {}", fileId, objectType, objectId, e);
      return error(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /** Writes the bytes of the range, then closes the stream of the file. */
  private static StreamingOutput part(InputStream stream, ByteRange byteRange) {
    return output -> {
      try (InputStream input = stream) {
        input.skipNBytes(byteRange.start());
        byte[] buffer = new byte[BUFFER_SIZE];
        long left = byteRange.length();
        int read;
        while (left > 0 && (read = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
          output.write(buffer, 0, read);
          left -= read;
        }
      }
    };
  }

  /** Kept seven days, by the user only unless the object is public. */
  private CacheControl fileCache(String objectType, String objectId) {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setPrivate(!attachmentService.isPublic(objectType, objectId));
    cacheControl.setMaxAge(CACHE_MAX_AGE);
    return cacheControl;
  }

  private static ResponseBuilder error(Status status) {
    return Response.status(status).cacheControl(noCache());
  }

  /** Error answers belong to who asked and are never kept. */
  private static CacheControl noCache() {
    CacheControl cacheControl = new CacheControl();
    cacheControl.setPrivate(true);
    cacheControl.setNoCache(true);
    cacheControl.setNoTransform(false);
    return cacheControl;
  }
}
