package org.welvelix.social.core.space;

import io.melbetro.social.search.model.SearchFieldMatch;
import io.melbetro.social.search.model.SearchFieldMatches;
import io.melbetro.social.space.security.model.SpaceSecuritySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.commons.utils.ListAccessImpl;
import org.welvelix.social.core.space.model.Space;

/**
 * The spaces matching a searched text, case-insensitively, in their display name, description or
 * extended properties (the security settings aside). A space found by its other fields than its
 * name tells which ones matched: the first {@value #SHOWN_MATCHES} shown with the text marked, the
 * others counted.
 */
public class SpaceListAccess implements ListAccess<Space> {

  private static final int                      SHOWN_MATCHES = 2;

  private final ListAccess<Space>               spaces;

  private final Map<String, SearchFieldMatches> fieldMatches  = new HashMap<>();

  /**
   * @param searchedText blank for every space
   */
  public SpaceListAccess(List<Space> spaces, String searchedText) {
    List<Space> found = new ArrayList<>();
    for (Space space : spaces) {
      if (StringUtils.isBlank(searchedText) || StringUtils.containsIgnoreCase(space.getDisplayName(), searchedText)) {
        found.add(space);
        continue;
      }
      List<SearchFieldMatch> matches = new ArrayList<>();
      if (StringUtils.containsIgnoreCase(space.getDescription(), searchedText)) {
        matches.add(new SearchFieldMatch("Description", mark(space.getDescription(), searchedText)));
      }
      space.getExtendedProperties().forEach((name, value) -> {
        if (!SpaceSecuritySettings.KEYS.contains(name) && StringUtils.containsIgnoreCase(value, searchedText)) {
          matches.add(new SearchFieldMatch(name, mark(value, searchedText)));
        }
      });
      if (!matches.isEmpty()) {
        found.add(space);
        int more = Math.max(matches.size() - SHOWN_MATCHES, 0);
        fieldMatches.put(space.getId(),
                         new SearchFieldMatches("fa-list",
                                                "Matching fields",
                                                matches.subList(0, matches.size() - more),
                                                more,
                                                more == 0 ? null : "+" + more + " more"));
      }
    }
    this.spaces = new ListAccessImpl<>(Space.class, found);
  }

  @Override
  public Space[] load(int index, int length) throws Exception {
    return spaces.load(index, length);
  }

  @Override
  public int getSize() throws Exception {
    return spaces.getSize();
  }

  /**
   * @return the fields that matched, by space id, for the spaces not found by their name
   */
  public Map<String, SearchFieldMatches> getFieldMatches() {
    return fieldMatches;
  }

  /** @return the value as HTML, each occurrence of the text in a mark element */
  private static String mark(String value, String text) {
    StringBuilder html = new StringBuilder();
    String lowerValue = value.toLowerCase(Locale.ROOT);
    String lowerText = text.toLowerCase(Locale.ROOT);
    int from = 0;
    for (int at = lowerValue.indexOf(lowerText); at >= 0; at = lowerValue.indexOf(lowerText, from)) {
      html.append(HtmlUtils.htmlEscape(value.substring(from, at)))
          .append("<mark>")
          .append(HtmlUtils.htmlEscape(value.substring(at, at + text.length())))
          .append("</mark>");
      from = at + text.length();
    }
    return html.append(HtmlUtils.htmlEscape(value.substring(from))).toString();
  }
}
