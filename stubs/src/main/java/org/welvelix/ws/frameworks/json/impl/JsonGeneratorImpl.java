// Stand-in for the platform's JSON generator: JSON objects made from maps.
package org.welvelix.ws.frameworks.json.impl;

import java.util.Map;

import org.json.JSONObject;

public class JsonGeneratorImpl {

  /**
   * @return the JSON object of the map, nested maps, lists and beans rendered too; its
   *         {@code toString()} is the JSON text
   */
  public JSONObject createJsonObjectFromMap(Map<String, ?> map) {
    return new JSONObject(map);
  }
}
