package io.melbetro.social;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.cache.annotation.EnableCaching;

/**
 * Starts the program: Spring Boot over the project's packages and the stand-ins, with the
 * project's JPA entities and caches.
 */
@SpringBootApplication(scanBasePackages = { "io.melbetro", "org.welvelix", "juzu", "org.mortbay.cometd" })
@EntityScan({ "io.melbetro.social", "org.welvelix.social" })
@EnableCaching
public class SocialApplication {

  public static void main(String[] args) {
    SpringApplication.run(SocialApplication.class, args);
  }
}
