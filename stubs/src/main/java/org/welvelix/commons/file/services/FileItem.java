// Stand-in for the platform's FileItem: a stored file, its details and its content.
package org.welvelix.commons.file.services;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public record FileItem(long id, String name, String mimetype, long size, long updated, String updater, byte[] content) {

  public InputStream getAsStream() {
    return new ByteArrayInputStream(content);
  }
}
