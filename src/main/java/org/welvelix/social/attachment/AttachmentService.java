package org.welvelix.social.attachment;

import java.io.IOException;
import java.io.InputStream;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.model.ObjectAttachmentDetail;

/**
 * Files attached to objects (a content block, ...), each identified by the
 * type and the id of its object, read only by who may read the object.
 */
public interface AttachmentService {

  /**
   * Attaches a file to an object. The first file attached to an object makes
   * its user the owner of the object and decides whether it is public.
   *
   * @param objectType   object type
   * @param objectId     object id
   * @param fileName     file name
   * @param mimeType     file mime type
   * @param content      file content
   * @param publicObject whether anyone may read the files of a new object
   * @param identity     user attaching the file
   * @return the attached file
   * @throws IOException            when the content can't be read
   * @throws IllegalAccessException when the object belongs to another user
   */
  ObjectAttachmentDetail saveAttachment(String objectType,
                                        String objectId,
                                        String fileName,
                                        String mimeType,
                                        InputStream content,
                                        boolean publicObject,
                                        Identity identity) throws IOException, IllegalAccessException;

  /**
   * @param objectType object type
   * @param objectId   object id
   * @param fileId     file id
   * @param identity   user reading the file
   * @return the file attached to the object, or null when it has no such file
   * @throws IllegalAccessException  when the user may not read the object
   * @throws ObjectNotFoundException when the object has no file at all
   */
  ObjectAttachmentDetail getAttachment(String objectType,
                                       String objectId,
                                       String fileId,
                                       Identity identity) throws IllegalAccessException, ObjectNotFoundException;

  /**
   * @param objectType      object type
   * @param objectId        object id
   * @param fileId          file id
   * @param imageDimensions "WxH" size of the image to read, "0x0" for the
   *                          file as stored
   * @param identity        user reading the file
   * @return the content of the file, an image resized to fit in the
   *         dimensions asked
   * @throws IOException            when the file is missing
   *                                  ({@link java.nio.file.NoSuchFileException})
   *                                  or can't be read
   * @throws IllegalAccessException when the user may not read the object
   */
  InputStream getAttachmentInputStream(String objectType,
                                       String objectId,
                                       String fileId,
                                       String imageDimensions,
                                       Identity identity) throws IOException, IllegalAccessException;

  /**
   * @param objectType object type
   * @param objectId   object id
   * @return true when anyone may read the files of the object
   */
  boolean isPublic(String objectType, String objectId);
}
