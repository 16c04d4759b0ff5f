package org.welvelix.social.core.space;

/**
 * The criteria of a search of spaces; with none set, every space matches.
 */
public class SpaceFilter {

  private String spaceNameSearchCondition;

  /**
   * @return the text searched in the names, descriptions and extended properties of the spaces
   */
  public String getSpaceNameSearchCondition() {
    return spaceNameSearchCondition;
  }

  public void setSpaceNameSearchCondition(String spaceNameSearchCondition) {
    this.spaceNameSearchCondition = spaceNameSearchCondition;
  }
}
