package CyvoVel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC statement base. A statement text (with the values of its {@code ?} parameters) goes to
 * the connection's session, which parses it and runs it through the table and procedure scripts;
 * what comes back (result sets and update counts, in order) is read with getResultSet,
 * getUpdateCount and getMoreResults.
 */
public class JdbcStatement implements java.sql.Statement {
  /** Statement kinds: a prepared statement, a plain statement (runs the text it is given), a call. */
  public static final int PREPARED = 1;
  public static final int PLAIN = 2;
  public static final int CALLABLE = 3;

  protected final JdbcConnection connection;
  protected final int kind;
  private final int resultSetType;
  private final int concurrency;
  private int maxRows;
  private int fetchSize;
  private int queryTimeout;
  private int maxFieldSize;
  private boolean closed;
  private boolean closeOnCompletion;
  private boolean poolable;
  private Statement handle;
  private final List<Object> results = new ArrayList<Object>();
  private int resultIndex;
  private SQLWarning warnings;
  private ResultSet generatedKeys;
  private BatchStatement batch;

  /**
   * maxRowSize is the most rows a result gives (the MaxRows connection property); 0 or less gives
   * all.
   */
  public JdbcStatement(JdbcConnection conn, int kind, int resultSetType, int concurrency, int maxRowSize) throws SQLException {
    this.connection = conn;
    this.kind = kind;
    this.resultSetType = resultSetType;
    this.concurrency = concurrency;
    // A negative maxRowSize is kept as 0, which gives all rows; setMaxRows rejects negatives
    // instead.
    this.maxRows = Math.max(0, maxRowSize);
  }

  protected void checkOpen() throws SQLException {
    // A statement also counts as closed once its connection is closed.
    if (closed || connection.isClosed()) {
      throw new CatalogException("Closed", "The statement is closed.");
    }
  }

  private void checkPlain() throws SQLException {
    // Prepared and callable statements run only their own text, so every method taking SQL text
    // calls this first.
    if (kind != PLAIN) {
      throw new CatalogException("Statement", "A prepared statement runs its own text; use the methods without a SQL argument.");
    }
  }

  /** The session statement this statement runs on, opened on first use. */
  protected Statement handle() throws Exception {
    // The session statement is opened once and then reused for every run until close().
    if (handle == null) {
      handle = connection.getSession().open(connection.getConnectionInfo());
    }
    return handle;
  }

  /** The JDBC result set over a session result. */
  protected JdbcResultSet newResultSet(JdbcResultSetMetaData metadata) throws SQLException {
    return new JdbcResultSet(metadata, connection);
  }

  /** Makes a session result the statement's JDBC result set. */
  protected JdbcResultSet wrap(JdbcResultSet rs) {
    rs.statement = this;
    // Every type other than forward only is reported as scroll insensitive, the same as
    // getResultSetType.
    rs.type = resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY ? java.sql.ResultSet.TYPE_FORWARD_ONLY : java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
    return rs;
  }

  private void clearResults() throws SQLException {
    // The results from resultIndex on are copied and the list is cleared before any of them is
    // closed. A closing result set calls resultClosed, which then finds no current result, so
    // closeOnCompletion cannot close the statement here. Results before resultIndex were already
    // passed by getMoreResults and are not closed again.
    List<Object> open = new ArrayList<Object>(results.subList(resultIndex, results.size()));
    results.clear();
    resultIndex = 0;
    generatedKeys = null;
    warnings = null;
    for (Object r : open) {
      if (r instanceof JdbcResultSet) {
        ((JdbcResultSet) r).close();
      }
    }
  }

  /**
   * Runs a statement text with its parameter values; true when its first result is a result set.
   */
  protected boolean run(String sql, Object[] parameters) throws SQLException {
    checkOpen();
    // The earlier results are closed even when this run then fails.
    clearResults();
    try {
      Session session = connection.getSession();
      Statement h = handle();
      h.setQuery(new Query(sql, parameters, maxRows));
      ResultBundle bundle = session.execute(h);
      // Every result set is added before every update count, so the results are read in that
      // order.
      for (PrimaryEntry e : bundle.getFirstArray()) {
        results.add(wrap(newResultSet(new JdbcResultSetMetaData(e.getResultSet(), connection.getTypeProvider()))));
      }
      for (SecondaryEntry e : bundle.getSecondArray()) {
        results.add(e.getUpdateCount());
        // Only the generated keys of the last update count are kept.
        generatedKeys = e.getGeneratedKeys();
      }
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
    // An empty bundle gives false.
    return !results.isEmpty() && results.get(0) instanceof JdbcResultSet;
  }

  protected java.sql.ResultSet runQuery(String sql, Object[] parameters) throws SQLException {
    if (!run(sql, parameters)) {
      throw new CatalogException("Statement", "The statement did not give a result set.");
    }
    return getResultSet();
  }

  protected int runUpdate(String sql, Object[] parameters) throws SQLException {
    if (run(sql, parameters)) {
      throw new CatalogException("Statement", "The statement gave a result set; run it with executeQuery.");
    }
    // With no result, getUpdateCount gives -1, and this returns 0.
    return Math.max(0, getUpdateCount());
  }

  /** Called by a result set of this statement when it is closed. */
  void resultClosed(JdbcResultSet rs) throws SQLException {
    // Only closing the current result closes the statement.
    if (closeOnCompletion && resultIndex < results.size() && results.get(resultIndex) == rs) {
      close();
    }
  }

  @Override
  public java.sql.ResultSet executeQuery(String sql) throws SQLException {
    checkPlain();
    return runQuery(sql, new Object[0]);
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    checkPlain();
    return runUpdate(sql, new Object[0]);
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    checkPlain();
    return run(sql, new Object[0]);
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    // The key request is not passed on; getGeneratedKeys gives the keys of the last update either
    // way. The same holds for the other overloads that take keys.
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return execute(sql);
  }

  @Override
  public java.sql.ResultSet getResultSet() throws SQLException {
    checkOpen();
    // Null when the current result is an update count or the results are used up.
    return resultIndex < results.size() && results.get(resultIndex) instanceof JdbcResultSet ? (JdbcResultSet) results.get(resultIndex) : null;
  }

  @Override
  public int getUpdateCount() throws SQLException {
    checkOpen();
    return resultIndex < results.size() && results.get(resultIndex) instanceof Integer ? (Integer) results.get(resultIndex) : -1;
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    return getMoreResults(CLOSE_CURRENT_RESULT);
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    checkOpen();
    // Any mode but KEEP_CURRENT_RESULT closes only the current result set, so CLOSE_ALL_RESULTS
    // acts like CLOSE_CURRENT_RESULT.
    if (current != KEEP_CURRENT_RESULT && resultIndex < results.size() && results.get(resultIndex) instanceof JdbcResultSet) {
      ((JdbcResultSet) results.get(resultIndex)).close();
    }
    // The index stops one past the last result, so later calls keep giving false and
    // getUpdateCount keeps giving -1, which is the JDBC end of results.
    if (resultIndex < results.size()) {
      resultIndex++;
    }
    return resultIndex < results.size() && results.get(resultIndex) instanceof JdbcResultSet;
  }

  /** The rows the last INSERT, UPDATE or DELETE gave back for the records it wrote. */
  @Override
  public java.sql.ResultSet getGeneratedKeys() throws SQLException {
    checkOpen();
    // Without keys this is an empty result with no columns, never null.
    return wrap(new JdbcResultSet(new JdbcResultSetMetaData(generatedKeys != null ? generatedKeys : new ResultSet(new Column[0]), null), connection));
  }

  @Override
  public void close() throws SQLException {
    if (closed) {
      return;
    }
    // The results are closed before the closed flag is set, while checkOpen still passes for them.
    clearResults();
    closed = true;
    if (handle != null) {
      try {
        connection.getSession().closeStatement(handle);
      } catch (Exception e) {
        throw JdbcConnection.toSQLException(e);
      }
      handle.close();
    }
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public int getMaxRows() throws SQLException {
    checkOpen();
    return maxRows;
  }

  @Override
  public void setMaxRows(int max) throws SQLException {
    checkOpen();
    if (max < 0) {
      throw new CatalogException("Statement", "The most rows cannot be negative.");
    }
    maxRows = max;
  }

  @Override
  public long getLargeMaxRows() throws SQLException {
    return getMaxRows();
  }

  @Override
  public void setLargeMaxRows(long max) throws SQLException {
    // Values above Integer.MAX_VALUE become Integer.MAX_VALUE; negative values still reach
    // setMaxRows and are rejected.
    setMaxRows((int) Math.min(Integer.MAX_VALUE, max));
  }

  @Override
  public int getMaxFieldSize() {
    return maxFieldSize;
  }

  @Override
  public void setMaxFieldSize(int max) {
    maxFieldSize = max;
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    checkOpen();
    fetchSize = rows;
    try {
      // The fetch size goes to the connection's session, not to this statement alone.
      connection.getSession().setFetchSize(rows);
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    // Other directions are accepted on scrollable results but not kept; getFetchDirection always
    // gives FETCH_FORWARD.
    if (direction != java.sql.ResultSet.FETCH_FORWARD && resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
      throw new CatalogException("Statement", "The statement's results are forward only.");
    }
  }

  @Override
  public int getFetchDirection() {
    return java.sql.ResultSet.FETCH_FORWARD;
  }

  @Override
  public int getQueryTimeout() {
    return queryTimeout;
  }

  @Override
  public void setQueryTimeout(int seconds) {
    queryTimeout = seconds;
  }

  @Override
  public void cancel() throws SQLException {
    checkOpen();
    try {
      connection.getSession().cancel();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public SQLWarning getWarnings() {
    return warnings;
  }

  @Override
  public void clearWarnings() {
    warnings = null;
  }

  @Override
  public void setCursorName(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
  }

  @Override
  public void setEscapeProcessing(boolean enable) {
  }

  @Override
  public int getResultSetConcurrency() {
    return java.sql.ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public int getResultSetType() {
    return resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY ? java.sql.ResultSet.TYPE_FORWARD_ONLY : java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  @Override
  public int getResultSetHoldability() {
    return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  @Override
  public Connection getConnection() {
    return connection;
  }

  private BatchStatement batch() {
    if (batch == null) {
      // The batch is made on first use over its own JdbcCatalogConnection on this connection.
      batch = new BatchStatement(new JdbcCatalogConnection(connection));
    }
    return batch;
  }

  /**
   * Adds a statement text (an INSERT, UPDATE or DELETE) to the batch, with its parameter values;
   * a prepared statement's text is the key it is registered under.
   */
  protected void addBatch(String sql, Object[] parameters) throws SQLException {
    checkOpen();
    // The text is parsed here only to check its kind and find its table.
    SqlQuery query = SqlParser.parse(sql);
    StatementType type = query.getStatementType();
    if (type != StatementType.INSERT && type != StatementType.UPDATE && type != StatementType.DELETE) {
      throw new CatalogException("Batch", "Only INSERT, UPDATE and DELETE statements can run in a batch.");
    }
    ConnectionInfo info = connection.getConnectionInfo();
    // The catalog and schema come from the connection, not from the statement text.
    TableInfo table = new TableInfo(info.getCatalog(), info.getSchema(), query.getStatement().getTableName(), "TABLE", "", "", false, null);
    // A plain statement's text is registered under no key.
    BatchQuery batchQuery = new BatchQuery(sql, kind == PLAIN ? null : sql, type, table);
    try {
      // Null comes from the plain addBatch(String); an empty array still gives an empty parameter
      // list.
      if (parameters == null) {
        batch().addBatch(batchQuery);
      } else {
        ParameterList list = new ParameterList();
        for (Object p : parameters) {
          list.add(Value2.of(p));
        }
        batch().addBatchWithParams(batchQuery, list);
      }
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    checkPlain();
    addBatch(sql, null);
  }

  @Override
  public void clearBatch() throws SQLException {
    checkOpen();
    try {
      batch().clearBatch();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  /** Runs the batch; when a statement failed, the BatchUpdateException with every count. */
  @Override
  public int[] executeBatch() throws SQLException {
    checkOpen();
    try {
      return batch().executeBatch();
    } catch (Exception e) {
      // The BatchUpdateException is thrown as it is, so the caller keeps the count of every
      // statement.
      if (e.getCause() instanceof java.sql.BatchUpdateException) {
        throw (java.sql.BatchUpdateException) e.getCause();
      }
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public void setPoolable(boolean poolable) {
    this.poolable = poolable;
  }

  @Override
  public boolean isPoolable() {
    return poolable;
  }

  @Override
  public void closeOnCompletion() {
    closeOnCompletion = true;
  }

  @Override
  public boolean isCloseOnCompletion() {
    return closeOnCompletion;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new CatalogException("Unwrap", "Not a wrapper for " + iface.getName() + ".");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
