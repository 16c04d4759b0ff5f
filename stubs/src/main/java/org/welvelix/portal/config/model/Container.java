// Stand-in for the portal's layout Container: holds the containers and applications below it.
package org.welvelix.portal.config.model;

import java.util.ArrayList;
import java.util.List;

public class Container extends ModelObject {

  private List<ModelObject> children = new ArrayList<>();

  public List<ModelObject> getChildren() {
    return children;
  }

  public void setChildren(ArrayList<ModelObject> children) {
    this.children = children;
  }
}
