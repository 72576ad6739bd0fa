package CyvoVel;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection base. It holds the connection's properties (ConnectionInfo) and its session,
 * wrapped in a RetryingConnection; statements run through the session. The settings are checked
 * when the connection is made: URL always, and User and Password, or under AuthScheme=APIToken the
 * APIToken and AppId. The session connects to the source when the connection opens if ConnectOnOpen
 * is true, otherwise on the first statement.
 */
public abstract class JdbcConnection implements java.sql.Connection {
  private final ConnectionInfo info;
  private final Session session;
  private final DataTypeProvider types;
  private boolean closed;
  private boolean autoCommit = true;
  private boolean readOnly;
  private int holdability = java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
  private int networkTimeout;
  private final Properties clientInfo = new Properties();

  protected JdbcConnection(ConnectionInfo info, DataTypeProvider types, Session session) throws SQLException {
    // Checked first, so a missing property fails before the session is wrapped or connected.
    checkSettings(info);
    this.info = info;
    this.types = types;
    // getSession returns this wrapper, not the session passed in.
    this.session = new RetryingConnection(info, session);
    types.setConnection(info);
    // The initial read-only flag comes from Readonly; setReadOnly changes it later.
    readOnly = info.getBoolean("Readonly", false);
    // With ConnectOnOpen, a failure to connect fails the constructor as an SQLException.
    if (info.getBoolean("ConnectOnOpen", false)) {
      try {
        this.session.begin();
      } catch (Exception e) {
        throw toSQLException(e);
      }
    }
  }

  /** The settings rule of KintoneConnectionSettings.applyConnection. */
  private static void checkSettings(ConnectionInfo info) throws CatalogException {
    // The scheme is compared ignoring case; any other value, or none, needs User and Password.
    String scheme = info.getProperty("AuthScheme");
    if ("APIToken".equalsIgnoreCase(scheme)) {
      require(info, "ApiToken", "ApiToken");
      require(info, "AppId", "AppId");
    } else {
      require(info, "User", "user");
      require(info, "Password", "password");
    }
    // The URL is checked after the credentials, so a message names the first property missing in
    // that order.
    require(info, "url", "url");
  }

  private static void require(ConnectionInfo info, String name, String label) throws CatalogException {
    String value = info.getProperty(name);
    if (value == null || value.length() == 0) {
      // The label, not the property name, goes into the message.
      throw new CatalogException("500", MessageFormat.format("{0} connection property is required.", label));
    }
  }

  /** A session error as an SQLException: itself when it is one. */
  public static SQLException toSQLException(Exception e) {
    // Other exceptions are wrapped with their message, the cause kept.
    return e instanceof SQLException ? (SQLException) e : new CatalogException("Driver", ExceptionUtil.getMessage(e), e);
  }

  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  public Session getSession() {
    return session;
  }

  public DataTypeProvider getTypeProvider() {
    return types;
  }

  /**
   * Every method that calls this fails once close has been called.
   */
  protected void checkOpen() throws SQLException {
    if (closed) {
      throw new CatalogException("Closed", "The connection is closed.");
    }
  }

  /** The MaxRows property: the most rows a statement's result gives by default. */
  protected int getDefaultMaxRows() {
    try {
      // Missing, blank or not a number gives 0, and a negative value gives 0. Example: " 50 "
      // gives 50.
      return Math.max(0, Integer.parseInt(info.getProperty("MaxRows").trim()));
    } catch (RuntimeException e) {
      return 0;
    }
  }

  protected abstract java.sql.Statement newStatement(int resultSetType, int concurrency, int maxRows) throws SQLException;

  protected abstract PreparedStatement newPreparedStatement(String sql, int resultSetType, int concurrency, int maxRows) throws SQLException;

  protected abstract CallableStatement newCallableStatement(String sql, int resultSetType, int concurrency, int maxRows) throws SQLException;

  protected abstract DatabaseMetaData newMetaData() throws SQLException;

  @Override
  public java.sql.Statement createStatement() throws SQLException {
    // Forward-only and read-only, with the connection's holdability.
    return createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int concurrency) throws SQLException {
    return createStatement(resultSetType, concurrency, holdability);
  }

  @Override
  public java.sql.Statement createStatement(int resultSetType, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return newStatement(resultSetType, concurrency, getDefaultMaxRows());
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int concurrency) throws SQLException {
    return prepareStatement(sql, resultSetType, concurrency, holdability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return newPreparedStatement(sql, resultSetType, concurrency, getDefaultMaxRows());
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    // The key or column arguments make no difference: the statement is as prepareStatement(sql)
    // makes it.
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int concurrency) throws SQLException {
    return prepareCall(sql, resultSetType, concurrency, holdability);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int concurrency, int holdability) throws SQLException {
    checkOpen();
    return newCallableStatement(sql, resultSetType, concurrency, getDefaultMaxRows());
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    checkOpen();
    // The SQL is returned unchanged.
    return sql;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return newMetaData();
  }

  /** Kintone writes each change when it is made; auto-commit off only defers nothing. */
  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    // The session is changed first; the flag follows only when it accepted the change.
    checkOpen();
    try {
      session.setAutoCommit(autoCommit);
    } catch (Exception e) {
      throw toSQLException(e);
    }
    this.autoCommit = autoCommit;
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  @Override
  public void commit() throws SQLException {
    checkOpen();
    try {
      session.commit();
    } catch (Exception e) {
      throw toSQLException(e);
    }
  }

  @Override
  public void rollback() throws SQLException {
    checkOpen();
    // Throws even with auto-commit on.
    throw new SQLFeatureNotSupportedException("Kintone has no transactions: changes are written when made and cannot be rolled back.");
  }

  @Override
  public void close() throws SQLException {
    // A second close returns without touching the session.
    if (closed) {
      return;
    }
    // Set before disconnecting, so the connection stays closed when disconnect throws.
    closed = true;
    try {
      session.disconnect();
    } catch (Exception e) {
      throw toSQLException(e);
    }
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  /** Whether the session reaches the source (connecting it when it is not yet). */
  @Override
  public boolean isValid(int timeout) throws SQLException {
    // The timeout is checked for its sign only; its value is not used.
    if (timeout < 0) {
      throw new CatalogException("Connection", "The timeout cannot be negative.");
    }
    if (closed) {
      return false;
    }
    try {
      // Any failure in committing or in the readiness check gives false, not an exception.
      session.commit();
      return session.isReady();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    checkOpen();
    // Stored only; nothing here refuses writes when it is set.
    this.readOnly = readOnly;
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    checkOpen();
    return readOnly;
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    checkOpen();
    try {
      ((ResultNavigator) session).setCatalog(catalog);
    } catch (Exception e) {
      throw toSQLException(e);
    }
  }

  @Override
  public String getCatalog() throws SQLException {
    checkOpen();
    // Read from the connection properties.
    return info.getCatalog();
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    // The schema is accepted and not kept; getSchema reads the connection properties.
    checkOpen();
  }

  @Override
  public String getSchema() throws SQLException {
    checkOpen();
    return info.getSchema();
  }

  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    checkOpen();
    // Only TRANSACTION_NONE is accepted.
    if (level != TRANSACTION_NONE) {
      throw new SQLFeatureNotSupportedException("Kintone has no transactions.");
    }
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    checkOpen();
    return TRANSACTION_NONE;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    // Always null; clearWarnings still passes on to the session.
    return null;
  }

  @Override
  public void clearWarnings() throws SQLException {
    checkOpen();
    try {
      session.clearWarnings();
    } catch (Exception e) {
      throw toSQLException(e);
    }
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    checkOpen();
    return Collections.emptyMap();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException("User-defined types are not supported.");
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    checkOpen();
    this.holdability = holdability;
  }

  @Override
  public int getHoldability() throws SQLException {
    checkOpen();
    return holdability;
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException("Kintone has no transactions.");
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Kintone has no transactions.");
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Kintone has no transactions.");
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Kintone has no transactions.");
  }

  @Override
  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB values are not supported.");
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("BLOB values are not supported.");
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("NCLOB values are not supported.");
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML values are not supported.");
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY values are not supported.");
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException("STRUCT values are not supported.");
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // Client info is kept here only and works after close too.
    clientInfo.setProperty(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    clientInfo.clear();
    clientInfo.putAll(properties);
  }

  @Override
  public String getClientInfo(String name) {
    return clientInfo.getProperty(name);
  }

  @Override
  public Properties getClientInfo() {
    // A copy, so the caller cannot change the connection's client info.
    return (Properties) clientInfo.clone();
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    // Closes on the calling thread; the executor is not used.
    close();
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    checkOpen();
    // Stored and returned only.
    networkTimeout = milliseconds;
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    checkOpen();
    return networkTimeout;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself is unwrapped.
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
