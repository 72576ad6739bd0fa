package CyvoVel;

/**
 * An operation that lists the tables of a site, one output row per table.
 */
public interface TableProvider {
  /**
   * Handles one request; failures come out as CatalogException.
   */
  void processRequest(ExecutionContext request) throws CatalogException;
}
