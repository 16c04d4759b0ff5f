package io.melbetro.social.space.security.exception;

/**
 * The user may not read or change the security settings of the space.
 */
public class SpaceSecurityRefusedException extends IllegalAccessException {

  private static final long serialVersionUID = 1L;

  private final String      messageCode;

  public SpaceSecurityRefusedException(String messageCode) {
    super(messageCode);
    this.messageCode = messageCode;
  }

  public String getMessageCode() {
    return messageCode;
  }
}
