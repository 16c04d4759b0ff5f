package io.melbetro.social.usercard.model;

/**
 * The profile properties shown on the user cards: three fields, the phone and the e-mail; a null
 * value shows nothing.
 */
public record UserCardSettings(String firstField,
                               String secondField,
                               String thirdField,
                               String displayedPhone,
                               String displayedEmail) {
}
