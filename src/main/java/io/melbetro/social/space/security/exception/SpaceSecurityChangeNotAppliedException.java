package io.melbetro.social.space.security.exception;

/**
 * A plugin refused a change of the security settings; nothing was written.
 */
public class SpaceSecurityChangeNotAppliedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SpaceSecurityChangeNotAppliedException(Throwable cause) {
    super("space.security.changeNotApplied", cause);
  }
}
