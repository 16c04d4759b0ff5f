package org.welvelix.social.core.jpa.storage.dao;

import org.springframework.stereotype.Component;

/**
 * The invitations of external users to spaces. The space storage takes it; none of the operations
 * here invites external users.
 */
@Component
public class SpaceExternalInvitationDAO {
}
