// Stand-in for the platform's IdentityRegistry: the identities of the users signed in, by user id.
package org.welvelix.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class IdentityRegistry {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  public Identity getIdentity(String userId) {
    return identities.get(userId);
  }

  public void register(Identity identity) {
    identities.put(identity.getUserId(), identity);
  }
}
