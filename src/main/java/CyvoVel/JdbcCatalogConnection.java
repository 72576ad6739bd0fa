package CyvoVel;

import java.nio.file.Path;

/**
 * A JDBC connection as its batches see it: settings from its properties and from the process-wide
 * ConnectionOptions, the log of its Logfile and Verbosity properties, and a catalog chain of one
 * BatchCatalog over its session.
 */
public class JdbcCatalogConnection implements CatalogConnection {
  private final JdbcConnection connection;
  private final Catalog catalog;
  private final ConnectionLogger logger;
  private final int logLevel;

  public JdbcCatalogConnection(JdbcConnection connection) {
    this.connection = connection;
    ConnectionInfo info = connection.getConnectionInfo();
    // The catalog chain is one BatchCatalog over the connection's session.
    this.catalog = new BatchCatalog(connection.getSession(), info);
    String file = info.getProperty("Logfile");
    // Without a Logfile, or with an empty one, there is no logger and log writes nothing.
    this.logger = file == null || file.length() == 0 ? null : new ConnectionLogger(Path.of(file));
    // A message is written only when its level is at most this value.
    this.logLevel = PlatformUtils.parseInt(info.getProperty("Verbosity"), 1);
  }

  @Override
  public boolean getProperty(String name, boolean def) {
    return connection.getConnectionInfo().getBoolean(name, def);
  }

  @Override
  public boolean getOption(ConnectionOption option, boolean def) {
    // Options come from the process-wide ConnectionOptions by the enum's name, not from this
    // connection's properties.
    return PlatformUtils.parseBoolean(ConnectionOptions.getOption(option.name()), def);
  }

  @Override
  public int getLogLevel() {
    return logLevel;
  }

  @Override
  public ConnectionLogger getLogger() {
    return logger;
  }

  @Override
  public void log(String message, int level) {
    // Example: with Verbosity 2, levels 1 and 2 are written and level 3 is not.
    if (logger != null && level <= logLevel) {
      logger.write(message);
    }
  }

  @Override
  public void log(String message, int level, String category, String module) {
    // Category and module go before the message with no separator.
    log(category + module + message, level);
  }

  @Override
  public void commit() throws Exception {
    connection.commit();
  }

  /** Kintone has no transactions: what the batch wrote before it failed stays written. */
  @Override
  public void rollback() {
  }

  @Override
  public boolean getAutoCommit() throws Exception {
    return connection.getAutoCommit();
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws Exception {
    connection.setAutoCommit(autoCommit);
  }

  @Override
  public Catalog getCatalog() {
    return catalog;
  }
}
