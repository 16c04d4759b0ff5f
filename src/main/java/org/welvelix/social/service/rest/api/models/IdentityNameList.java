package org.welvelix.social.service.rest.api.models;

import java.util.List;

/**
 * Suggestions of users and spaces: the options a client offers.
 */
public class IdentityNameList {

  /** A suggestion: its type ({@code user}, {@code space}), its value and the text shown. */
  public static class Option {

    private final String type;

    private final String value;

    private final String text;

    public Option(String type, String value, String text) {
      this.type = type;
      this.value = value;
      this.text = text;
    }

    public String getType() {
      return type;
    }

    /** @return the user name, or the space's pretty name */
    public String getValue() {
      return value;
    }

    public String getText() {
      return text;
    }
  }

  private final List<Option> options;

  public IdentityNameList(List<Option> options) {
    this.options = options;
  }

  public List<Option> getOptions() {
    return options;
  }
}
