package io.melbetro.social.space.security;

import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * The audit trail of the security settings of spaces, written to the log.
 */
public final class SpaceSecurityAudit {

  private static final Log LOG = ExoLogger.getLogger(SpaceSecurityAudit.class);

  private SpaceSecurityAudit() {
  }

  public static void settingChanged(long spaceId, String key, String previous, String stored, String username, String source) {
    LOG.info("Space {}: {} changed from {} to {} by {} ({})", spaceId, key, previous, stored, username, source);
  }
}
