// Stand-in for the platform's ObjectNotFoundException: the checked "no such object" error.
package org.welvelix.commons.exception;

public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
