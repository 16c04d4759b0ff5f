package io.melbetro.social;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the program: Spring Boot over the project's packages and the stand-ins.
 */
@SpringBootApplication(scanBasePackages = { "io.melbetro", "org.welvelix", "juzu", "org.mortbay.cometd" })
public class SocialApplication {

  public static void main(String[] args) {
    SpringApplication.run(SocialApplication.class, args);
  }
}
