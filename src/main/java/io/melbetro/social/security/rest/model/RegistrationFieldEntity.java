package io.melbetro.social.security.rest.model;

/**
 * A field of the registration screen: a profile property, its type and its label in the
 * registrant's language.
 */
public record RegistrationFieldEntity(String propertyName, String propertyType, String label) {
}
