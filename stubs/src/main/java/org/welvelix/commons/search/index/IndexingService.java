// Stand-in for the platform's IndexingService: objects (re)indexed or unindexed in Elasticsearch through the connector of their type.
package org.welvelix.commons.search.index;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.welvelix.commons.search.domain.Document;
import org.welvelix.commons.search.es.client.ElasticIndexingClient;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

/**
 * Each operation is sent at once. A failure (no server, an error answer) is logged and does not
 * reach the caller, as the platform's queued operations don't. A type without connector is
 * skipped.
 */
@Service
public class IndexingService {

  private static final Log                                     LOG        = ExoLogger.getLogger(IndexingService.class);

  private final ElasticIndexingClient                          client;

  private final Map<String, ElasticIndexingServiceConnector> connectors = new ConcurrentHashMap<>();

  public IndexingService(ElasticIndexingClient client) {
    this.client = client;
  }

  /** Adds the connector, and makes its index anew, empty (else at first use). */
  public void addConnector(ElasticIndexingServiceConnector connector) {
    connectors.put(connector.getConnectorName(), connector);
    try {
      client.resetIndex(connector);
    } catch (RuntimeException e) {
      LOG.warn("The index of {} can't be made now: {}", connector.getConnectorName(), e.getMessage());
    }
  }

  /** Indexes the object as its connector now renders it; unindexes it when it renders nothing. */
  public void reindex(String type, String id) {
    ElasticIndexingServiceConnector connector = connectors.get(type);
    if (connector == null) {
      LOG.debug("No indexing connector of type {}: {} not indexed", type, id);
      return;
    }
    try {
      Document document = connector.create(id);
      if (document == null) {
        client.deleteDocument(connector, id);
      } else {
        client.indexDocument(connector, document);
      }
    } catch (RuntimeException e) {
      LOG.warn("Indexing of {} {} failed: {}", type, id, e.getMessage());
    }
  }

  public void unindex(String type, String id) {
    ElasticIndexingServiceConnector connector = connectors.get(type);
    if (connector == null) {
      LOG.debug("No indexing connector of type {}: {} not unindexed", type, id);
      return;
    }
    try {
      client.deleteDocument(connector, id);
    } catch (RuntimeException e) {
      LOG.warn("Unindexing of {} {} failed: {}", type, id, e.getMessage());
    }
  }
}
