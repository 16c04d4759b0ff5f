// Stand-in for the platform's SessionProvider: the sessions of one user, one per workspace, logged out on close.
package org.welvelix.services.jcr.ext.common;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.welvelix.services.jcr.core.ManageableRepository;

public class SessionProvider {

  /** The user of the system sessions, which may read every node. */
  public static final String         SYSTEM   = "__system";

  private final String               userId;

  private final Map<String, Session> sessions = new HashMap<>();

  public SessionProvider(String userId) {
    this.userId = userId;
  }

  public static SessionProvider createSystemProvider() {
    return new SessionProvider(SYSTEM);
  }

  public synchronized Session getSession(String workspace, ManageableRepository repository) throws RepositoryException {
    Session session = sessions.get(workspace);
    if (session == null) {
      session = repository.login(new SimpleCredentials(userId, new char[0]), workspace);
      sessions.put(workspace, session);
    }
    return session;
  }

  public synchronized void close() {
    sessions.values().forEach(Session::logout);
    sessions.clear();
  }
}
