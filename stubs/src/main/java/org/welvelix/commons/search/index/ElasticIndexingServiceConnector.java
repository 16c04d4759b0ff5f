// Stand-in for the platform's ElasticIndexingServiceConnector: what an index holds for one type of object, and how an object becomes a document.
package org.welvelix.commons.search.index;

import org.welvelix.commons.search.domain.Document;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;

/**
 * Reads the {@code index_alias} and {@code index_current} properties of the {@code
 * constructor.params} init parameter: documents are written to the current index, searched through
 * the alias.
 */
public abstract class ElasticIndexingServiceConnector {

  private final String indexAlias;

  private final String currentIndex;

  protected ElasticIndexingServiceConnector(InitParams initParams) {
    PropertiesParam properties = initParams.getPropertiesParam("constructor.params");
    this.indexAlias = properties.getProperty("index_alias");
    this.currentIndex = properties.getProperty("index_current");
  }

  /** @return the type of the objects, as {@link IndexingService} names it */
  public abstract String getConnectorName();

  /** @return the ES 7 {@code mappings} object of the index */
  public abstract String getMapping();

  /** @return the document of the object, null when the object should not be indexed */
  public abstract Document create(String id);

  public String getIndexAlias() {
    return indexAlias;
  }

  public String getCurrentIndex() {
    return currentIndex;
  }
}
