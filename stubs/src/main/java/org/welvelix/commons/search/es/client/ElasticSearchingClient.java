// Stand-in for the platform's ElasticSearchingClient: search requests POSTed to an index of Elasticsearch.
package org.welvelix.commons.search.es.client;

import java.net.http.HttpResponse;

import org.springframework.stereotype.Component;

@Component
public class ElasticSearchingClient extends ElasticClient {

  public ElasticSearchingClient(ElasticIndexingAuditTrail auditTrail) {
    super(auditTrail);
  }

  /**
   * @return the raw answer of {@code POST /<index>/_search}
   * @throws IllegalStateException when the server answers an error or cannot be reached
   */
  public String sendRequest(String json, String index) {
    long start = System.currentTimeMillis();
    HttpResponse<String> response = sendHttpRequest("POST", "/" + index + "/_search", json);
    auditTrail.audit("search", index, null, response.statusCode(), System.currentTimeMillis() - start);
    if (response.statusCode() >= 300) {
      throw new IllegalStateException("Search on " + index + " answered " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }
}
