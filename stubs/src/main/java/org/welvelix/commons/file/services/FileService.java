// Stand-in for the platform's file store: files kept in memory, by id.
package org.welvelix.commons.file.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

/**
 * Ids start at 1 and rise with each write; getFile gives null for an unknown id.
 */
@Service
public class FileService {

  private final Map<Long, FileItem> files = new ConcurrentHashMap<>();

  private final AtomicLong          ids   = new AtomicLong();

  public FileItem writeFile(String name, String mimetype, InputStream content, String updater) throws IOException {
    byte[] bytes = content.readAllBytes();
    FileItem file = new FileItem(ids.incrementAndGet(), name, mimetype, bytes.length, System.currentTimeMillis(), updater, bytes);
    files.put(file.id(), file);
    return file;
  }

  public FileItem getFile(long id) {
    return files.get(id);
  }
}
