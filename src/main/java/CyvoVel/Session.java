package CyvoVel;

/**
 * A driver session: the connection to the data source under a JDBC connection. It gives the
 * metadata of the source, opens statements and runs them.
 */
public interface Session {
  /** The session this one wraps, or itself. */
  Session getDelegate() throws Exception;

  /** The number of statements open on the session. */
  int getCount() throws Exception;

  /** Whether the session is connected to its source. */
  boolean isReady() throws Exception;

  /** The columns of the last result the session gave. */
  Column[] getColumns() throws Exception;

  /**
   * The tables of the catalog.
   */
  TableInfo[] getTables(String catalog) throws Exception;

  ProcedureInfo[] getProcedures(String catalog, String schema, String filter, String[] types) throws Exception;

  /** The columns of a table that an index covers. */
  Column[] getIndexes(String catalog, String schema, String table) throws Exception;

  PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

  ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception;

  IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception;

  ExportedKeyInfo[] getExportedKeys(String catalog, String schema, String table) throws Exception;

  /** The data types of the source with that nullability (a DatabaseMetaData.typeNullable... code). */
  TypeInfo[] getTypeInfo(String catalog, String schema, String table, int nullable) throws Exception;

  /**
   * Opens a statement for the connection info; closeStatement closes it.
   */
  Statement open(ConnectionInfo info) throws Exception;

  /** Runs the statement's query: its result sets and update counts. */
  ResultBundle execute(Statement statement) throws Exception;

  /** Runs a query on the statement and gives its rows. */
  ResultSet executeQuery(Statement statement, Query query, int batchSize) throws Exception;

  /** Connects the session to its source. */
  void begin() throws Exception;

  /** Commits the work done; connects again first when the session was disconnected. */
  void commit() throws Exception;

  /**
   * Ends the connection; commit connects again.
   */
  void disconnect() throws Exception;

  void reset() throws Exception;

  void setAutoCommit(boolean autoCommit) throws Exception;

  void clearWarnings() throws Exception;

  void clearCache() throws Exception;

  void cancel() throws Exception;

  /**
   * The number of rows to fetch at a time.
   */
  void setFetchSize(int size) throws Exception;

  void closeStatement(Statement statement) throws Exception;
}
