/*
 * Runs when an activity is saved and, for a space activity that names documents, grants the
 * space's group read access to them. saveActivity reads the template parameter, resolves the space
 * from the stream owner and the poster's identity, then opens a system session on the default
 * workspace. Each identifier goes through the share service: canRead checks the poster, and
 * publishDocumentToSpace writes the permission without a link, unless Utils finds that the
 * publisher's memberships in the space already read the node. Failures are logged, not thrown, so
 * saving the activity carries on.
 */
package org.welvelix.wcm.ext.component.activity.listener;

import java.util.Map;
import java.util.Set;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.access.PermissionType;
import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.ext.app.SessionProviderService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.activity.ActivityLifeCycleEvent;
import org.welvelix.social.core.activity.ActivityListenerPlugin;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.wcm.ext.component.document.service.IShareDocumentService;

/**
 * Shares with a space the documents attached to an activity posted in it (template parameter
 * {@code id}: their identifiers in the default workspace, joined by {@code |@|}): the space's
 * members get to read each one that the poster may read. A document that the current user (who
 * publishes the activity) already reads through his membership of the space is one of the space's
 * own: it keeps the rights the space gave it.
 */
public class ActivityListener extends ActivityListenerPlugin {

  private static final Log             LOG = ExoLogger.getLogger(ActivityListener.class);

  private final SpaceService           spaceService;

  private final SessionProviderService sessionProviderService;

  private final RepositoryService      repositoryService;

  private final IShareDocumentService  shareDocumentService;

  private final OrganizationService    organizationService;

  private final IdentityManager        identityManager;

  public ActivityListener(SpaceService spaceService,
                          SessionProviderService sessionProviderService,
                          RepositoryService repositoryService,
                          IShareDocumentService shareDocumentService,
                          OrganizationService organizationService,
                          IdentityManager identityManager) {
    this.spaceService = spaceService;
    this.sessionProviderService = sessionProviderService;
    this.repositoryService = repositoryService;
    this.shareDocumentService = shareDocumentService;
    this.organizationService = organizationService;
    this.identityManager = identityManager;
  }

  @Override
  public void saveActivity(ActivityLifeCycleEvent event) {
    ExoSocialActivity activity = event.getActivity();
    Map<String, String> templateParams = activity.getTemplateParams();
    // Activities without template parameters or with a blank id list need no sharing and end here.
    String ids = templateParams == null ? null : templateParams.get("id");
    if (StringUtils.isBlank(ids)) {
      return;
    }
    Space space = spaceService.getSpaceByPrettyName(activity.getStreamOwner());
    // The poster is looked up only when the space exists, so the one null check covers both a
    // stream that is no space and an unknown poster; it also keeps space non-null in the catch
    // below.
    Identity poster = space == null ? null : identityManager.getIdentity(activity.getPosterId());
    if (poster == null) {
      return;
    }
    try {
      ManageableRepository repository = repositoryService.getCurrentRepository();
      String workspace = repository.getConfiguration().getDefaultWorkspaceName();
      // A system session reaches every node whatever the current user's rights, which is why the
      // rights are checked explicitly in the loop.
      Session session = sessionProviderService.getSystemSessionProvider(null).getSession(workspace, repository);
      String publisher = ConversationState.getCurrent().getIdentity().getUserId();
      // Only memberships in the space's group count: a publisher who is 'member' of '/spaces/x'
      // gives {'member:/spaces/x', '*:/spaces/x'}.
      Set<String> publisherIdentities = Utils.identitiesOf(organizationService.getMembershipHandler()
                                                                              .findMembershipsByUserAndGroup(publisher, space.getGroupId()));
      // With ids 'a|@|b' the loop sees 'a' then 'b'; each share saves the session on its own, so a
      // failure on 'b' leaves 'a' shared.
      for (String id : StringUtils.splitByWholeSeparator(ids, Utils.SEPARATOR)) {
        if (shareDocumentService.canRead(poster.getRemoteId(), workspace, id)) {
          ExtendedNode node = (ExtendedNode) session.getNodeByUUID(id);
          // The node is skipped when one read entry names an identity of that set; otherwise the
          // group gets read access and, with link false, no link is made.
          if (!Utils.readableBy(node.getACL(), publisherIdentities)) {
            shareDocumentService.publishDocumentToSpace(space.getGroupId(), node, poster.getRemoteId(), PermissionType.READ, false);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as an unknown identifier, ends the loop early; the activity itself is
      // still saved, with only this warning.
      LOG.warn("Can't share the documents of activity {} with space {}", activity.getId(), space.getPrettyName(), e);
    }
  }
}
