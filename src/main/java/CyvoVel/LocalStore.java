package CyvoVel;

/**
 * A store on this side that runs the SELECT of a statement which writes the rows it selects
 * (INSERT ... SELECT, UPDATE or DELETE of many rows), so they can be sent in batches.
 */
public interface LocalStore {
  /**
   * Takes the statement as SqlText, while executeQuery and release take plain text.
   */
  ResultTable query(SqlText sql) throws CatalogException;

  /** Lets go of the rows kept for that SELECT. */
  void release(String sql) throws CatalogException;

  /** The rows of a SELECT, each a record of its columns' values. */
  ParameterRecord[] executeQuery(String sql) throws CatalogException;

  /** Keeps the rows a batch wrote (their Success and ids) as the statement's result. */
  void write(String table, java.util.List<ParameterRecord> rows) throws CatalogException;
}
