package io.melbetro.social.people.model;

/**
 * A value of a profile attribute of the filter of a people directory.
 *
 * @param value the stored value: the option id of a dropdown attribute, else the value itself
 * @param label the label of the value in the requested locale
 */
public record PeopleDirectoryAttributeValue(String value, String label) {
}
