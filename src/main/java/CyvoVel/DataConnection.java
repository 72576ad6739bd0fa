package CyvoVel;

import java.util.Hashtable;
import java.util.List;

/**
 * A connection to a data source as the SQL engine sees it: its properties and options, the
 * catalogs, schemas, tables, views, columns and procedures it holds, and its planner and caches.
 */
public interface DataConnection {
  /**
   * These lookups declare Exception, so any failure of the source can reach the caller as thrown.
   */
  Column[] getColumns(String catalog, String schema, String table) throws Exception;

  Dialect getDialect();

  Dialect getDefaultDialect();

  ProviderInfo getProviderInfo();

  SessionHandle openSession(boolean ignoreHPRejection) throws Exception;

  ConnectionConfig getConfig();

  String getName();

  String getVersion();

  List<String> getPropertyNames();

  String getProperty(String key);

  void setProperty(String key, String value) throws Exception;

  /**
   * Listings return arrays, one entry for each item found.
   */
  CatalogInfo[] getCatalogs() throws Exception;

  Schema[] getSchemas(String schema) throws Exception;

  TableInfo[] getTables(String catalog, String schema, String table) throws Exception;

  TableInfo[] getViews(String catalog, String schema, String table) throws Exception;

  ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

  /** The parameters of a procedure, each a Column. */
  Column[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception;

  Object getOptionValue(ConnectionOption option);

  void addListener(ConnectionListener listener);

  boolean getBooleanProperty(String name, boolean def);

  int getIntProperty(String name, int def);

  Object getRawOptionValue(ConnectionOption option);

  String getStringOption(ConnectionOption option, String def);

  String[] getStringArrayOption(ConnectionOption option, String[] def);

  boolean getBooleanOption(ConnectionOption option, boolean def);

  int getIntOption(ConnectionOption option, int def);

  boolean hasSchema(String schema);

  String getDescription();

  DataTypeProvider getTypeMapper();

  ValueFormatter getInputFormatter();

  ValueFormatter getOutputFormatter();

  QueryPlan createPlan(QueryNode query);

  QueryPlanner getPlanner();

  ServerInfo getServerInfo() throws Exception;

  ConnectionLogger getLogger();

  CacheManager getCacheManager();

  /** The cache of the columns of this connection's tables. */
  FieldMetaCache getSchemaCache();

  MetadataProvider getMetadataProvider();

  /**
   * Takes a raw Class and returns Object, so the caller casts the result.
   */
  Object unwrap(Class intfc);

  void registerTable(String name, int length, String catalog, String schema);

  void disconnect() throws Exception;

  void refreshTable(String catalog, String schema, String table) throws Exception;

  /**
   * A Hashtable, so neither its keys nor its values can be null.
   */
  Hashtable<String, ColumnRegistry> getColumnRegistries(QueryNode query) throws Exception;

  StatementCache getStatementCache();

  int getTimeout();

  PagingInfo getPagingInfo();

  /**
   * Unlike the other checks here, this throws CatalogException rather than Exception.
   */
  void validate() throws CatalogException;

  AuthProvider getAuthProvider();

  List<String> getSupportedValues(String type);

  void setIntProperty(String key, int value);

  void reportError(Exception e, int timeout);
}
