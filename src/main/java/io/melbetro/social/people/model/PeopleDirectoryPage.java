package io.melbetro.social.people.model;

import java.util.List;

import org.welvelix.social.core.identity.model.Identity;

/**
 * A page of the people listed by a directory.
 *
 * @param identities the people of the page
 * @param size       the total of the people matching the directory
 */
public record PeopleDirectoryPage(List<Identity> identities, int size) {
}
