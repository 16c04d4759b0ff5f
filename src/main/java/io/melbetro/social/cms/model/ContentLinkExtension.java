package io.melbetro.social.cms.model;

/**
 * The display extension of a linked object type, supplied by the
 * {@link io.melbetro.social.cms.plugin.ContentLinkPlugin} of that type.
 */
public class ContentLinkExtension {

}
