package org.welvelix.social.core.activity.model;

/**
 * An activity as its poster makes it, before {@link org.welvelix.social.core.manager.ActivityManager}
 * saves it in a stream.
 */
public class ExoSocialActivityImpl extends ExoSocialActivity {
}
