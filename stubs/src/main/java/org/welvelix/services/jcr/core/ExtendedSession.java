// Stand-in for the platform's ExtendedSession: a JCR session finding nodes by identifier.
package org.welvelix.services.jcr.core;

import javax.jcr.Session;

public interface ExtendedSession extends Session {
}
