// Stand-in for the portal's sign-in: checks the password against the organization directory and registers the user's identity.
package io.melbetro.spring.web.security;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.services.security.MembershipEntry;

/**
 * The authorities are the names of the user's groups ({@code /platform/users} gives {@code users}).
 * Looks its beans up only when someone signs in, so that it can stand alone in a test context.
 */
@Component
public class PortalAuthenticationManager implements AuthenticationManager {

  private final ObjectProvider<OrganizationService> organizationService;

  private final ObjectProvider<IdentityRegistry>    identityRegistry;

  public PortalAuthenticationManager(ObjectProvider<OrganizationService> organizationService,
                                     ObjectProvider<IdentityRegistry> identityRegistry) {
    this.organizationService = organizationService;
    this.identityRegistry = identityRegistry;
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    String user = authentication.getName();
    Collection<Membership> memberships;
    try {
      OrganizationService directory = organizationService.getObject();
      if (!directory.getUserHandler().authenticate(user, String.valueOf(authentication.getCredentials()))) {
        throw new BadCredentialsException("Wrong user name or password");
      }
      memberships = directory.getMembershipHandler().findMembershipsByUser(user);
    } catch (AuthenticationException e) {
      throw e;
    } catch (Exception e) {
      throw new AuthenticationServiceException("Organization directory unavailable", e);
    }
    identityRegistry.getObject()
                    .register(new Identity(user,
                                           memberships.stream()
                                                      .map(m -> new MembershipEntry(m.getGroupId(), m.getMembershipType()))
                                                      .toList()));
    List<SimpleGrantedAuthority> authorities = memberships.stream()
                                                          .map(m -> m.getGroupId().substring(m.getGroupId().lastIndexOf('/') + 1))
                                                          .distinct()
                                                          .map(SimpleGrantedAuthority::new)
                                                          .toList();
    return UsernamePasswordAuthenticationToken.authenticated(user, null, authorities);
  }
}
