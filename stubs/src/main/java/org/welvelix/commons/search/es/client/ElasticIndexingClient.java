// Stand-in for the platform's ElasticIndexingClient: the index of a connector created on first use, documents written and deleted.
package org.welvelix.commons.search.es.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.welvelix.commons.search.domain.Document;
import org.welvelix.commons.search.index.ElasticIndexingServiceConnector;

/**
 * An index is made with the settings of {@code es-default-index-settings.json} (one shard, no
 * replica, regexps up to 1000 characters), the connector's mapping and its alias. Writes are
 * refreshed at once, so that a search made next finds them.
 */
@Component
public class ElasticIndexingClient extends ElasticClient {

  private final Set<String> readyIndexes = ConcurrentHashMap.newKeySet();

  public ElasticIndexingClient(ElasticIndexingAuditTrail auditTrail) {
    super(auditTrail);
  }

  public void indexDocument(ElasticIndexingServiceConnector connector, Document document) {
    send("PUT", connector, document.getId(), document.toJSON());
  }

  /** A document that is not there is no error. */
  public void deleteDocument(ElasticIndexingServiceConnector connector, String id) {
    send("DELETE", connector, id, null);
  }

  private void send(String method, ElasticIndexingServiceConnector connector, String id, String body) {
    String index = connector.getCurrentIndex();
    createIndex(connector);
    long start = System.currentTimeMillis();
    HttpResponse<String> response = sendHttpRequest(method, "/" + index + "/_doc/" + id + "?refresh=true", body);
    auditTrail.audit(method, index, id, response.statusCode(), System.currentTimeMillis() - start);
    if (response.statusCode() >= 300 && response.statusCode() != 404) {
      throw new IllegalStateException(method + " of " + id + " in " + index + " answered " + response.statusCode() + ": "
          + response.body());
    }
  }

  /**
   * Makes the connector's index anew, empty: the program's database starts empty at each start, so
   * does its index.
   */
  public void resetIndex(ElasticIndexingServiceConnector connector) {
    String index = connector.getCurrentIndex();
    HttpResponse<String> response = sendHttpRequest("DELETE", "/" + index, null);
    auditTrail.audit("delete index", index, null, response.statusCode(), 0);
    readyIndexes.remove(index);
    createIndex(connector);
  }

  private void createIndex(ElasticIndexingServiceConnector connector) {
    String index = connector.getCurrentIndex();
    if (readyIndexes.contains(index)) {
      return;
    }
    if (sendHttpRequest("HEAD", "/" + index, null).statusCode() == 404) {
      String body = "{\"settings\": " + defaultSettings() + ", \"mappings\": " + connector.getMapping() + ", \"aliases\": {\""
          + connector.getIndexAlias() + "\": {}}}";
      HttpResponse<String> response = sendHttpRequest("PUT", "/" + index, body);
      auditTrail.audit("create index", index, null, response.statusCode(), 0);
      if (response.statusCode() >= 300) {
        throw new IllegalStateException("Creation of the index " + index + " answered " + response.statusCode() + ": "
            + response.body());
      }
    }
    readyIndexes.add(index);
  }

  private static String defaultSettings() {
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader().getResourceAsStream("es-default-index-settings.json")) {
      return new String(settings.readAllBytes(), StandardCharsets.UTF_8).replace("shard.number", "1")
                                                                         .replace("replica.number", "0")
                                                                         .replace("max_regex.length", "1000");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
