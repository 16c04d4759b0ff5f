// Stand-in for the platform's ElasticClient: HTTP requests to the Elasticsearch server named by exo.es.search.server.url.
package org.welvelix.commons.search.es.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The server is the system property {@value #SERVER_URL_PROPERTY}, else {@value #DEFAULT_SERVER_URL}.
 */
public abstract class ElasticClient {

  public static final String                SERVER_URL_PROPERTY = "exo.es.search.server.url";

  public static final String                DEFAULT_SERVER_URL  = "http://127.0.0.1:9200";

  private static final HttpClient           HTTP                = HttpClient.newHttpClient();

  protected final ElasticIndexingAuditTrail auditTrail;

  protected ElasticClient(ElasticIndexingAuditTrail auditTrail) {
    this.auditTrail = auditTrail;
  }

  /**
   * @param path the path on the server, starting with {@code /}
   * @param body JSON, null for none
   * @return the answer, whatever its status
   * @throws IllegalStateException when the server cannot be reached
   */
  protected HttpResponse<String> sendHttpRequest(String method, String path, String body) {
    HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + path))
                                     .header("Content-Type", "application/json")
                                     .method(method,
                                             body == null ? HttpRequest.BodyPublishers.noBody()
                                                          : HttpRequest.BodyPublishers.ofString(body))
                                     .build();
    try {
      return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    } catch (IOException e) {
      throw new IllegalStateException("Elasticsearch unreachable: " + method + " " + path, e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted: " + method + " " + path, e);
    }
  }
}
