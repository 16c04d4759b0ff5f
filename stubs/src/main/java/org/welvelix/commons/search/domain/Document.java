// Stand-in for the platform's search Document: the id and fields of one indexed object.
package org.welvelix.commons.search.domain;

import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

public class Document {

  private static final JsonMapper   JSON_MAPPER = new JsonMapper();

  private final String              id;

  private final Map<String, Object> fields;

  public Document(String id, Map<String, Object> fields) {
    this.id = id;
    this.fields = fields;
  }

  public String getId() {
    return id;
  }

  /**
   * @return the fields as the JSON source of the indexed document
   */
  public String toJSON() {
    return JSON_MAPPER.writeValueAsString(fields);
  }
}
