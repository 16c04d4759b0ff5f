// Stand-in for the platform's FileNotReadyException: a stored file whose content is not ready to be read yet.
package org.welvelix.commons.file.services;

import java.io.IOException;

public class FileNotReadyException extends IOException {

  private static final long serialVersionUID = 1L;

  public FileNotReadyException(String message) {
    super(message);
  }
}
