package org.welvelix.social.metadata.favorite;

import org.springframework.stereotype.Service;

/**
 * The favorites of users. The space storage takes it; none of the operations here reads or writes
 * favorites.
 */
@Service
public class FavoriteService {
}
