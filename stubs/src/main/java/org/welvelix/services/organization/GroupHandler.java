// Stand-in for the platform's GroupHandler of the organization directory.
package org.welvelix.services.organization;

import java.util.Collection;

public interface GroupHandler {

  /** @return the group, null if none */
  Group findGroupById(String groupId) throws Exception;

  /** @return a new group, not stored until added */
  Group createGroupInstance();

  /** Stores the child under the parent (null for a root group). */
  void addChild(Group parent, Group child, boolean broadcast) throws Exception;

  Collection<Group> getAllGroups() throws Exception;

  /** @return the groups whose id or label holds the keyword, ignoring case */
  Collection<Group> findGroupsByKeyword(String keyword) throws Exception;
}
