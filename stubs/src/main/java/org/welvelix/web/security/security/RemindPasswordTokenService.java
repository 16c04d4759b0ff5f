// Stand-in for the platform's RemindPasswordTokenService: the tokens of password reminders; the space storage only takes it.
package org.welvelix.web.security.security;

import org.springframework.stereotype.Service;

@Service
public class RemindPasswordTokenService {
}
