package org.welvelix.social.core.jpa.storage.dao;

import org.springframework.stereotype.Component;

/**
 * The activities of the streams. The space storage takes it; none of the operations here reads
 * activities.
 */
@Component
public class ActivityDAO {
}
