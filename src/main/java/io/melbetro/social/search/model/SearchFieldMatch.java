package io.melbetro.social.search.model;

/**
 * A searched field that matched: its label and its value as HTML, the matching text marked.
 */
public record SearchFieldMatch(String label, String valueHtml) {
}
