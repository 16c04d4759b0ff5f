// Stand-in for the tasks application's content link and ACL plug-ins: two tasks, each seen by its participants.
package io.melbetro.task.plugin;

import io.melbetro.social.cms.model.ContentLinkExtension;
import io.melbetro.social.cms.plugin.ContentLinkPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.welvelix.portal.config.UserACL;

@Component
public class TaskContentLinkPlugin implements ContentLinkPlugin {

  private record Task(String title, Set<String> participants) {
  }

  private final Map<String, Task> tasks = Map.of("1", new Task("Prepare the release", Set.of("john", "mary")),
                                                 "2", new Task("Review the budget", Set.of("mary")));

  /** Deploys the application: its ACL plugin lets the participants of a task access it. */
  public TaskContentLinkPlugin(UserACL userAcl) {
    userAcl.addAclPlugin("task", (id, username) -> tasks.containsKey(id) && tasks.get(id).participants().contains(username));
  }

  @Override
  public String getObjectType() {
    return "task";
  }

  @Override
  public String getContentTitle(String objectId, Locale locale) {
    Task task = tasks.get(objectId);
    return task == null ? null : task.title();
  }

  @Override
  public ContentLinkExtension getExtension() {
    return new ContentLinkExtension();
  }
}
