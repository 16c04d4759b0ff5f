package io.melbetro.social.people.model;

import java.util.List;

/**
 * A profile attribute of the filter of a people directory, as shown on the edition panel.
 *
 * @param name      the internal name of the profile property
 * @param values    the values selected for the attribute, with their labels
 * @param available whether the property may still be used by the filter
 */
public record PeopleDirectoryAttribute(String name, List<PeopleDirectoryAttributeValue> values, boolean available) {
}
