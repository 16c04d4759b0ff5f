package io.melbetro.social.people.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The filter a people directory puts on its profiles: values of attributes (a profile matches one
 * value of each attribute) and groups (a profile matches a member of one group or of its
 * sub-groups). Null groups set no group filter; an empty list matches nobody.
 */
public class PeopleDirectoryFilter {

  private final Map<String, List<String>> attributes;

  private List<String>                    groups;

  public PeopleDirectoryFilter() {
    this(Map.of());
  }

  public PeopleDirectoryFilter(Map<String, List<String>> attributes) {
    this.attributes = attributes;
  }

  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  public List<String> getGroups() {
    return groups;
  }

  public void setGroups(List<String> groups) {
    this.groups = groups;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PeopleDirectoryFilter other && Objects.equals(attributes, other.attributes)
        && Objects.equals(groups, other.groups);
  }

  @Override
  public int hashCode() {
    return Objects.hash(attributes, groups);
  }
}
