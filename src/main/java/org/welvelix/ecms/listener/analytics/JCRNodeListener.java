package org.welvelix.ecms.listener.analytics;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.utils.AnalyticsUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jcr.Item;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.welvelix.container.PortalContainer;
import org.welvelix.services.cms.documents.TrashService;
import org.welvelix.services.ext.action.InvocationContext;
import org.welvelix.services.jcr.observation.ExtendedEvent;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * A JCR action run on property writes and checkins of files: an edit by the current user queues
 * the file as {@code user@@path}, and once the writes of the edit have settled one
 * {@code fileUpdated} statistic is recorded for that user's identity and file.
 */
public class JCRNodeListener implements Command {

  /** The time during which the writes and the checkin of one edit make one update. */
  private static final long                     DELAY_SECONDS                       = 5;

  private static final ScheduledExecutorService SCHEDULER                           = Executors.newSingleThreadScheduledExecutor(task -> {
                                                                                      Thread thread = new Thread(task, "JCRNodeListener");
                                                                                      thread.setDaemon(true);
                                                                                      return thread;
                                                                                    });

  /** The files being edited, as {@code user@@path}, until their update is recorded. */
  static final Collection<String>               CURRENTLY_PROCESSING_NODE_PATH_QUEUE = ConcurrentHashMap.newKeySet();

  /** The file properties whose write edits the file, as in the activity stream's list. */
  static final List<String>                     EDITED_FILE_PROPERTIES              = List.of("jcr:data",
                                                                                              "dc:description",
                                                                                              "exo:title",
                                                                                              "exo:summary",
                                                                                              "exo:language",
                                                                                              "dc:title",
                                                                                              "dc:creator",
                                                                                              "dc:source");

  /** @return whether a write of that property edits the file */
  static boolean isEditedFileProperty(String name) {
    return name != null && EDITED_FILE_PROPERTIES.contains(name);
  }

  /**
   * Queues the file of the item (the node, its parent when it is the file's content) when the
   * event edits it: a checkin of a file out of the trash; a write on a new node, of an edited
   * property, or on a file in the trash.
   *
   * @return true, always
   */
  @Override
  public boolean execute(Context context) throws Exception {
    Item item = (Item) context.get(InvocationContext.CURRENT_ITEM);
    int eventType = (Integer) context.get(InvocationContext.EVENT);
    Node node = item instanceof Property property ? property.getParent() : (Node) item;
    Node file = node.isNodeType("nt:resource") ? node.getParent() : node;
    ConversationState state = ConversationState.getCurrent();
    if (state != null && file.isNodeType("nt:file") && isEdit(item, node, file, eventType)) {
      String user = state.getIdentity().getUserId();
      String path = file.getPath();
      if (CURRENTLY_PROCESSING_NODE_PATH_QUEUE.add(user + "@@" + path)) {
        SCHEDULER.schedule(() -> fileUpdated(user, path), DELAY_SECONDS, TimeUnit.SECONDS);
      }
    }
    return true;
  }

  private static boolean isEdit(Item item, Node node, Node file, int eventType) throws RepositoryException {
    TrashService trashService = PortalContainer.getInstance().getComponentInstanceOfType(TrashService.class);
    if (eventType == ExtendedEvent.CHECKIN) {
      return !trashService.isInTrash(file);
    }
    return node.isNew() || isEditedFileProperty(item.getName()) || trashService.isInTrash(file);
  }

  private static void fileUpdated(String user, String path) {
    CURRENTLY_PROCESSING_NODE_PATH_QUEUE.remove(user + "@@" + path);
    StatisticData data = new StatisticData();
    data.setOperation("fileUpdated");
    IdentityManager identityManager = PortalContainer.getInstance().getComponentInstanceOfType(IdentityManager.class);
    data.setUserId(Long.parseLong(identityManager.getOrCreateIdentity(Identity.USER_PROVIDER, user).getId()));
    data.getParameters().put("documentsModifier", user);
    data.getParameters().put("documentsPath", path);
    AnalyticsUtils.addStatisticData(data);
  }
}
