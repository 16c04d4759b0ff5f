// Stand-in for the platform's ElasticIndexingAuditTrail: one log line per request sent to Elasticsearch.
package org.welvelix.commons.search.es.client;

import org.springframework.stereotype.Component;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

@Component
public class ElasticIndexingAuditTrail {

  private static final Log LOG = ExoLogger.getLogger(ElasticIndexingAuditTrail.class);

  /**
   * Statuses of 300 and above are logged as warnings, the rest only at debug level.
   */
  public void audit(String action, String index, String id, int status, long millis) {
    if (status >= 300) {
      LOG.warn("{} {} {} answered {} in {} ms", action, index, id, status, millis);
    } else {
      LOG.debug("{} {} {} answered {} in {} ms", action, index, id, status, millis);
    }
  }
}
