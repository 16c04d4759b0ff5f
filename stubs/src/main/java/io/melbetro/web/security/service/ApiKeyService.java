// Stand-in for the sign-in service's API keys: one password per user, handed out against a one-time code (the stand-in "sends" it to the log).
package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiKeyService {

  private static final Logger       LOG       = LoggerFactory.getLogger(ApiKeyService.class);

  private final SecureRandom        random    = new SecureRandom();

  /** The code last sent to a user by a method, keyed "user:method". */
  private final Map<String, String> codes     = new ConcurrentHashMap<>();

  private final Map<String, String> passwords = new ConcurrentHashMap<>();

  /**
   * Returns the user's API key password (a new one when {@code renew}) if {@code code} is the one
   * last sent to the user by {@code method}; otherwise sends a new code and refuses.
   */
  public String getPassword(String user, String method, String code, boolean renew) throws IllegalAccessException {
    String key = user + ":" + method;
    String sent = codes.remove(key);
    if (sent == null || !sent.equals(code)) {
      sent = String.format("%06d", random.nextInt(1_000_000));
      codes.put(key, sent);
      LOG.info("Code sent to {} by {}: {}", user, method, sent);
      throw new IllegalAccessException("apiKey.invalidCode");
    }
    if (renew) {
      passwords.remove(user);
    }
    return passwords.computeIfAbsent(user, name -> {
      byte[] bytes = new byte[18];
      random.nextBytes(bytes);
      return Base64.getUrlEncoder().encodeToString(bytes);
    });
  }
}
