package org.welvelix.social.attachment.model;

/**
 * A file attached to an object.
 *
 * @param id       file id
 * @param name     file name
 * @param mimetype file mime type
 * @param size     file size in bytes
 * @param updated  last update time, in milliseconds
 * @param updater  user who last updated the file
 */
public record ObjectAttachmentDetail(String id, String name, String mimetype, long size, long updated, String updater) {
}
