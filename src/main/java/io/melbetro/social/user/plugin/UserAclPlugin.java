package io.melbetro.social.user.plugin;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.welvelix.container.PortalContainer;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.manager.RelationshipManager;
import org.welvelix.social.core.relationship.model.Relationship;

/**
 * Who may view a user's profile, as the ACL plug-in of the objects of type {@value #OBJECT_TYPE}: a
 * guest (a member of {@value #EXTERNALS_GROUP}) views their own profile, the profiles of their
 * confirmed connections and of the members of their spaces' groups (not of sub-groups); other users
 * view every profile.
 */
@Component
public class UserAclPlugin {

  public static final String  OBJECT_TYPE     = "user";

  public static final String EXTERNALS_GROUP = "/platform/externals";

  private static final String SPACES_GROUPS   = "/spaces/";

  @Autowired
  private PortalContainer     container;

  private UserACL             userAcl;

  private IdentityManager     identityManager;

  private RelationshipManager relationshipManager;

  public static boolean isGuest(Identity identity) {
    return identity.getGroups().contains(EXTERNALS_GROUP);
  }

  /**
   * @return the groups of the identity's spaces
   */
  public static List<String> getGuestVisibleGroupIds(Identity identity) {
    return identity.getGroups().stream().filter(group -> group.startsWith(SPACES_GROUPS)).toList();
  }

  /** Takes its components from its container, and adds itself to the ACL. */
  @PostConstruct
  public void init() {
    if (container == null) {
      container = PortalContainer.getInstance();
    }
    userAcl = container.getComponentInstanceOfType(UserACL.class);
    identityManager = container.getComponentInstanceOfType(IdentityManager.class);
    relationshipManager = container.getComponentInstanceOfType(RelationshipManager.class);
    userAcl.addAclPlugin(OBJECT_TYPE, (owner, username) -> {
      Identity viewer = userAcl.getUserIdentity(username);
      return viewer != null && hasPermission(owner, "VIEW", viewer);
    });
  }

  /**
   * @param owner      the user whose profile it is
   * @param permission {@code VIEW}
   */
  public boolean hasPermission(String owner, String permission, Identity identity) {
    if (!isGuest(identity) || Objects.equals(owner, identity.getUserId())) {
      return true;
    }
    Relationship.Type status = relationshipManager.getStatus(identityManager.getOrCreateIdentity("organization", owner),
                                                             identityManager.getOrCreateIdentity("organization",
                                                                                                 identity.getUserId()));
    if (status == Relationship.Type.CONFIRMED) {
      return true;
    }
    Identity ownerIdentity = userAcl.getUserIdentity(owner);
    if (ownerIdentity == null) {
      return false;
    }
    Set<String> ownerGroups = ownerIdentity.getGroups();
    return getGuestVisibleGroupIds(identity).stream().anyMatch(ownerGroups::contains);
  }
}
