// Stand-in for the portal's PasswordRecoveryService: one-time tokens of a type (password reset, invitation to register) sent to an address, in memory.
package org.welvelix.web.login.recovery;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class PasswordRecoveryService {

  private record Token(String email, String type) {
  }

  private final Map<String, Token> tokens = new ConcurrentHashMap<>();

  /**
   * @return a new token of that type for the address (the portal sends it by email)
   */
  public String createToken(String email, String type) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, new Token(email, type));
    return token;
  }

  /**
   * @return the address of the token when it exists and is of that type, else null
   */
  public String verifyToken(String token, String type) {
    Token found = token == null ? null : tokens.get(token);
    return found != null && Objects.equals(found.type(), type) ? found.email() : null;
  }
}
