// Stand-in for the portal's web security: one filter chain, HTTP Basic sign-in, anonymous requests refused with 403.
package io.melbetro.spring.web.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;

/**
 * The registration screens, whose invitation token is the credential, are open to anonymous users.
 * Authorities are raw group names ({@code users}, {@code administrators}), checked with
 * {@code @Secured}.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(securedEnabled = true)
public class WebSecurityConfiguration {

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http, PortalAuthenticationManager authenticationManager) throws Exception {
    return http.authenticationManager(authenticationManager)
               .csrf(AbstractHttpConfigurer::disable)
               .authorizeHttpRequests(requests -> requests.requestMatchers("/registration/**").permitAll().anyRequest().authenticated())
               .httpBasic(basic -> basic.authenticationEntryPoint(new Http403ForbiddenEntryPoint()))
               .build();
  }
}
