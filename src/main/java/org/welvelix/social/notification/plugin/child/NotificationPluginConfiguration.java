package org.welvelix.social.notification.plugin.child;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.welvelix.container.xml.InitParams;

/**
 * Declares the notification child plug-ins as components of the program, each with its (empty)
 * parameters.
 */
@Configuration
public class NotificationPluginConfiguration {

  @Bean
  public DefaultActivityChildPlugin defaultActivityChildPlugin() {
    return new DefaultActivityChildPlugin(new InitParams());
  }
}
