/*
 * Grants a space's group a permission on repository nodes and logs each share. canRead decides
 * from a node's access control list whether a user reads it; publishDocumentToSpace writes the
 * group permission, optionally a link in the group's Documents/Shared folder, and saves the
 * session. shareDocumentActivityToSpace chains the two for each document of an original activity
 * shared to a space, then stores the links' identifiers on the sharing activity. Repository access
 * goes through system sessions, so the only rights checks are the ones coded here.
 */
package org.welvelix.wcm.ext.component.document.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.cms.link.LinkManager;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.AccessControlList;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.wcm.utils.WCMCoreUtils;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.manager.ActivityManager;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.wcm.ext.component.activity.listener.Utils;

/**
 * Shares documents with spaces, through system sessions: the space's group gets a permission on the
 * document (identity {@code *:<group>}) and, when asked, a link to it in the space's documents. Each
 * share is written to the log.
 */
public class ShareDocumentService implements IShareDocumentService {

  private static final Log             LOG = ExoLogger.getLogger(ShareDocumentService.class);

  private final RepositoryService      repositoryService;

  private final LinkManager            linkManager;

  private final IdentityManager        identityManager;

  private final ActivityManager        activityManager;

  private final SpaceService           spaceService;

  private final SessionProviderService sessionProviderService;

  public ShareDocumentService(RepositoryService repositoryService,
                              LinkManager linkManager,
                              IdentityManager identityManager,
                              ActivityManager activityManager,
                              SpaceService spaceService,
                              SessionProviderService sessionProviderService) {
    this.repositoryService = repositoryService;
    this.linkManager = linkManager;
    this.identityManager = identityManager;
    this.activityManager = activityManager;
    this.spaceService = spaceService;
    this.sessionProviderService = sessionProviderService;
  }

  @Override
  public boolean canRead(String user, String workspace, String id) {
    try {
      // The system session reaches the node whatever the user's own rights, so its ACL can be read
      // for the check.
      Session session = sessionProviderService.getSystemSessionProvider(null).getSession(workspace, repositoryService.getCurrentRepository());
      AccessControlList acl = ((ExtendedNode) session.getNodeByIdentifier(id)).getACL();
      Set<String> identities = Utils.identitiesOf(CommonsUtils.getService(OrganizationService.class)
                                                              .getMembershipHandler()
                                                              .findMembershipsByUser(user));
      // The bare user name is added because an ACL entry can name the user himself: for 'jo',
      // manager of '/platform/users', the set is {'jo', 'manager:/platform/users',
      // '*:/platform/users'}.
      identities.add(user);
      // Ownership grants read without any entry; otherwise one read entry matching the set is
      // enough.
      return user.equals(acl.getOwner()) || Utils.readableBy(acl, identities);
    } catch (ItemNotFoundException e) {
      // A missing node simply counts as unreadable, without a warning.
      return false;
    } catch (Exception e) {
      // Other failures also answer false after the warning, so callers skip the document.
      LOG.warn("Can't tell whether {} reads {} in {}", user, id, workspace, e);
      return false;
    }
  }

  @Override
  public String publishDocumentToSpace(String groupId, Node node, String sharer, String permission, Boolean link) {
    // The identity '*:<group>' covers every membership type of the group; the permission stays
    // pending in the session until the save below.
    try {
      ((ExtendedNode) node).setPermission("*:" + groupId, new String[] { permission });
      // The link and any missing folders are made in the node's own session, so the single save
      // persists permission, folders and link together.
      String linkId = link ? linkManager.createLink(sharedFolder(node.getSession(), groupId), node).getIdentifier() : null;
      node.getSession().save();
      LOG.info("{} shared {} with {}: {}{}", sharer, node.getPath(), groupId, permission, link ? ", link " + linkId : "");
      return linkId;
    } catch (RepositoryException e) {
      // Repository failures surface as an unchecked exception naming the node and the group.
      throw new IllegalStateException("Can't share " + node + " with " + groupId, e);
    }
  }

  /**
   * Shares with the space of a shared activity the documents of the activity it shares (template
   * parameter {@code originalActivityId}, whose parameters {@code WORKSPACE} and {@code id} list
   * them, joined by {@code |@|}), if the sharer may post in that space: each document he may read
   * gets a link in the space's documents. The shared activity keeps the links' identifiers in its
   * template parameter {@code Shared_id}.
   */
  public void shareDocumentActivityToSpace(ExoSocialActivity sharedActivity) {
    Map<String, String> params = activityManager.getActivity(sharedActivity.getTemplateParams().get("originalActivityId"))
                                                .getTemplateParams();
    // Workspaces and ids are paired by position: 'collab|@|collab' with 'a|@|b' means a and b both
    // in collab.
    String[] workspaces = StringUtils.splitByWholeSeparator(params.get("WORKSPACE"), Utils.SEPARATOR);
    String[] ids = StringUtils.splitByWholeSeparator(params.get("id"), Utils.SEPARATOR);
    Space space = spaceService.getSpaceByPrettyName(sharedActivity.getActivityStream().getPrettyId());
    // The sharer is the remote id of the sharing activity's poster, the name the rights checks
    // below use.
    String sharer = identityManager.getIdentity(sharedActivity.getPosterId()).getRemoteId();
    // Without a space, or without the right to post in it, nothing is shared and the activity is
    // left unchanged.
    if (space == null || !spaceService.canRedactOnSpace(space, sharer)) {
      return;
    }
    List<String> linkIds = new ArrayList<>();
    try {
      for (int i = 0; i < ids.length; i++) {
        // Each readable document gets read access and a link; unreadable ones are skipped and
        // leave no entry in Shared_id.
        if (canRead(sharer, workspaces[i], ids[i])) {
          Node node = ((ExtendedSession) WCMCoreUtils.getSystemSessionProvider()
                                                     .getSession(workspaces[i], repositoryService.getCurrentRepository())).getNodeByIdentifier(ids[i]);
          linkIds.add(publishDocumentToSpace(space.getGroupId(), node, sharer, PermissionType.READ, true));
        }
      }
    } catch (RepositoryException e) {
      // A repository failure stops the loop after earlier documents were already saved, and the
      // activity is not updated.
      throw new IllegalStateException("Can't share the documents of activity " + sharedActivity.getId(), e);
    }
    // The parameters are copied into a new map before the change; with ids 'a|@|b' where only a is
    // readable, Shared_id holds just a's link identifier.
    Map<String, String> sharedParams = new HashMap<>(sharedActivity.getTemplateParams());
    sharedParams.put("Shared_id", String.join(Utils.SEPARATOR, linkIds));
    sharedActivity.setTemplateParams(sharedParams);
    // Only this call persists the new Shared_id.
    activityManager.updateActivity(sharedActivity);
  }

  /** @return the folder {@code Documents/Shared} of the space's group drive, made if missing */
  private static Node sharedFolder(Session session, String groupId) throws RepositoryException {
    Node folder = session.getRootNode();
    // For group '/spaces/x' the path 'Groups/spaces/x/Documents/Shared' splits into five names,
    // empty tokens dropped; each missing one is added as an nt:folder and left unsaved until the
    // caller saves.
    for (String name : StringUtils.split("Groups" + groupId + "/Documents/Shared", '/')) {
      folder = folder.hasNode(name) ? folder.getNode(name) : folder.addNode(name, "nt:folder");
    }
    return folder;
  }
}
