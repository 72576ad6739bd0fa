package CyvoVel;

/**
 * The connection as a batch sees it: its settings, its log, its transaction calls and its
 * catalog chain.
 */
public interface CatalogConnection {
  boolean getProperty(String name, boolean def);

  boolean getOption(ConnectionOption option, boolean def);

  int getLogLevel();

  /** The connection's log, or null when it keeps none. */
  ConnectionLogger getLogger();

  void log(String message, int level);

  void log(String message, int level, String category, String module);

  void commit() throws Exception;

  void rollback() throws Exception;

  boolean getAutoCommit() throws Exception;

  void setAutoCommit(boolean autoCommit) throws Exception;

  Catalog getCatalog() throws Exception;
}
