// Stand-in for the platform's GroupImpl: a group of the organization directory, its id made from its parent's and its name.
package org.welvelix.services.organization.impl;

import org.welvelix.services.organization.Group;

public class GroupImpl implements Group {

  private String id;

  private String groupName;

  private String label;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getGroupName() {
    return groupName;
  }

  @Override
  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public void setLabel(String label) {
    this.label = label;
  }
}
