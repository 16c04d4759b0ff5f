package io.melbetro.social.search.model;

import java.util.List;

/**
 * The searched fields that matched in a listed object: an icon and its tooltip, the fields shown,
 * and how many more matched, with their label.
 */
public record SearchFieldMatches(String icon, String tooltip, List<SearchFieldMatch> items, int more, String moreLabel) {
}
