/*
 * Keeps an in-memory map from "type/id" keys to each object's owner, public flag and file id set,
 * while file contents live in the FileService. The first save for an object fixes its owner and
 * public flag; every later save must come from that owner. Both read methods go through file(),
 * which lets in the owner or, for a public object, anyone, and returns only files listed under
 * that object. A stream read can also rescale an image to the asked size.
 */
package org.welvelix.social.attachment;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.commons.file.services.FileItem;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

/**
 * Keeps the files in the {@link FileService} and, per object, its owner,
 * whether it is public and the ids of its files. An object is read by its
 * owner, and by anyone when it is public.
 */
@Service
public class AttachmentServiceImpl implements AttachmentService {

  /**
   * The whole string must match: "200x100" passes, while "200x" or "200X100" fail and the file is
   * served as stored.
   */
  private static final Pattern              DIMENSIONS = Pattern.compile("(\\d+)x(\\d+)");

  private final FileService                 fileService;

  /**
   * Entries are added by saveAttachment and never removed by this class.
   */
  private final Map<String, AttachedObject> objects    = new ConcurrentHashMap<>();

  public AttachmentServiceImpl(FileService fileService) {
    this.fileService = fileService;
  }

  @Override
  public ObjectAttachmentDetail saveAttachment(String objectType,
                                               String objectId,
                                               String fileName,
                                               String mimeType,
                                               InputStream content,
                                               boolean publicObject,
                                               Identity identity) throws IOException, IllegalAccessException {
    // computeIfAbsent runs atomically per key, so the first saver's user id and publicObject are
    // fixed; on later saves the publicObject argument has no effect.
    AttachedObject object = objects.computeIfAbsent(key(objectType, objectId),
                                                    key -> new AttachedObject(identity.getUserId(),
                                                                              publicObject,
                                                                              ConcurrentHashMap.newKeySet()));
    // A new object always passes this check for its creator. Any other user is refused before any
    // file is written.
    if (!object.owner().equals(identity.getUserId())) {
      throw new IllegalAccessException(identity.getUserId() + " may not attach files to " + key(objectType, objectId));
    }
    // The id joins the object's set only after writeFile returns, so a failed write adds no id.
    FileItem file = fileService.writeFile(fileName, mimeType, content, identity.getUserId());
    object.fileIds().add(file.id());
    return detail(file);
  }

  @Override
  public ObjectAttachmentDetail getAttachment(String objectType,
                                              String objectId,
                                              String fileId,
                                              Identity identity) throws IllegalAccessException, ObjectNotFoundException {
    // An unknown object throws ObjectNotFoundException, while a known object without that file id
    // returns null.
    AttachedObject object = objects.get(key(objectType, objectId));
    if (object == null) {
      throw new ObjectNotFoundException("No file is attached to " + key(objectType, objectId));
    }
    FileItem file = file(object, fileId, identity);
    return file == null ? null : detail(file);
  }

  @Override
  public InputStream getAttachmentInputStream(String objectType,
                                              String objectId,
                                              String fileId,
                                              String imageDimensions,
                                              Identity identity) throws IOException, IllegalAccessException {
    AttachedObject object = objects.get(key(objectType, objectId));
    // Here an unknown object and an unknown file id both end as NoSuchFileException. A private
    // object read by another user still throws IllegalAccessException from file().
    FileItem file = object == null ? null : file(object, fileId, identity);
    if (file == null) {
      throw new NoSuchFileException(key(objectType, objectId) + "/" + fileId);
    }
    Matcher dimensions = DIMENSIONS.matcher(imageDimensions);
    // "0x0" and any malformed dimensions return the stored bytes unchanged.
    if (!dimensions.matches() || "0x0".equals(imageDimensions)) {
      return file.getAsStream();
    }
    return resize(file, Integer.parseInt(dimensions.group(1)), Integer.parseInt(dimensions.group(2)));
  }

  @Override
  public boolean isPublic(String objectType, String objectId) {
    AttachedObject object = objects.get(key(objectType, objectId));
    // An object that has no entry counts as not public.
    return object != null && object.isPublic();
  }

  private FileItem file(AttachedObject object, String fileId, Identity identity) throws IllegalAccessException {
    // A null identity can read only public objects.
    if (!object.isPublic() && (identity == null || !object.owner().equals(identity.getUserId()))) {
      throw new IllegalAccessException("The object is not readable by " + (identity == null ? null : identity.getUserId()));
    }
    // NumberUtils.toLong gives 0 for null or non-numeric text instead of throwing, so such an id
    // is found only if 0 is in the set.
    long id = NumberUtils.toLong(fileId);
    // An id belonging to another object's set returns null, so a file can only be reached through
    // the object it was attached to.
    return object.fileIds().contains(id) ? fileService.getFile(id) : null;
  }

  /**
   * @return the image scaled to fit in width x height (a 0 leaves that side
   *         free), or the file as stored when it isn't an image
   */
  private InputStream resize(FileItem file, int width, int height) throws IOException {
    // ImageIO.read returns null when no reader recognises the data, e.g. for a PDF, and the stored
    // file is then returned.
    BufferedImage image = ImageIO.read(file.getAsStream());
    if (image == null) {
      return file.getAsStream();
    }
    // A 0 side becomes MAX_VALUE so the other side decides. For example, 800x600 asked at 200x0
    // gives 0.25, or 200x150; asked at 200x200 it gives min(0.25, 0.333), also 200x150. A 100x50
    // image asked at 200x200 scales by 2, to 200x100.
    double scale = Math.min(width == 0 ? Double.MAX_VALUE : (double) width / image.getWidth(),
                            height == 0 ? Double.MAX_VALUE : (double) height / image.getHeight());
    // The floor of 1 keeps a side from rounding to 0: a 1000x4 image fitted to width 50 has a
    // height of 0.2, which becomes 1.
    int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
    // BufferedImage cannot be constructed with TYPE_CUSTOM, so ARGB is used for such images.
    BufferedImage scaled = new BufferedImage(scaledWidth,
                                             scaledHeight,
                                             image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
                                                                                          : image.getType());
    Graphics2D graphics = scaled.createGraphics();
    graphics.drawImage(image.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH), 0, 0, null);
    graphics.dispose();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The format name is the mime subtype: "image/png" gives "png". When ImageIO has no writer for
    // that name, write returns false and the stored file is returned.
    String format = file.mimetype().substring(file.mimetype().indexOf('/') + 1);
    return ImageIO.write(scaled, format, output) ? new ByteArrayInputStream(output.toByteArray()) : file.getAsStream();
  }

  private static ObjectAttachmentDetail detail(FileItem file) {
    return new ObjectAttachmentDetail(String.valueOf(file.id()),
                                      file.name(),
                                      file.mimetype(),
                                      file.size(),
                                      file.updated(),
                                      file.updater());
  }

  private static String key(String objectType, String objectId) {
    return objectType + "/" + objectId;
  }

  /**
   * fileIds is a concurrent set, so saves to the same object may add ids from several threads.
   */
  private record AttachedObject(String owner, boolean isPublic, Set<Long> fileIds) {
  }
}
