package org.welvelix.social.rest.entity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fields of a REST entity by name; nested entities and lists are rendered in its JSON.
 */
public class DataEntity extends HashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  /**
   * @return the JSON text of the fields, null ones left out
   */
  @Override
  public String toString() {
    return new JSONObject(this).toString();
  }
}
