package io.melbetro.social.translation.service;

/**
 * The translations of the labels of objects. Its operations come with the code that calls them;
 * nothing here does yet.
 */
public interface TranslationService {
}
