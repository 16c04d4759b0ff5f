package io.melbetro.social.space.template.service;

import io.melbetro.social.space.template.dao.SpaceTemplateDAO;
import io.melbetro.social.space.template.entity.SpaceTemplateEntity;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;

/**
 * The rights that space templates give.
 */
@Service
public class SpaceTemplateService {

  private final SpaceTemplateDAO spaceTemplateDAO;

  private final UserACL          userAcl;

  public SpaceTemplateService(SpaceTemplateDAO spaceTemplateDAO, UserACL userAcl) {
    this.spaceTemplateDAO = spaceTemplateDAO;
    this.userAcl = userAcl;
  }

  /**
   * Read from the stored row, not the cached template: whether the user, with any membership type,
   * is in one of the groups of the template's admin permissions. A deleted template has no
   * administrator.
   */
  public boolean isTemplateAdministrator(long templateId, String username) {
    if (templateId <= 0 || StringUtils.isBlank(username)) {
      return false;
    }
    SpaceTemplateEntity template = spaceTemplateDAO.findById(templateId).orElse(null);
    Identity identity = userAcl.getUserIdentity(username);
    if (template == null || template.isDeleted() || identity == null) {
      return false;
    }
    Set<String> groups = identity.getGroups();
    // "*:/platform/users" and "/platform/users" both name the group /platform/users
    return template.getAdminPermissions()
                   .stream()
                   .map(permission -> permission.substring(permission.indexOf(':') + 1))
                   .anyMatch(groups::contains);
  }
}
