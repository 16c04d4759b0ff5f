// Stand-in for the platform's Group of the organization directory.
package org.welvelix.services.organization;

public interface Group {

  /** @return the full id, e.g. {@code /platform/users} */
  String getId();

  String getGroupName();

  void setGroupName(String groupName);

  String getLabel();

  void setLabel(String label);
}
