/*
 * Implements DataConnection by passing every method it defines, with arguments unchanged, to the
 * connection given at construction and returning that connection's result. Subclasses can override
 * chosen methods and still reach the wrapped connection through the protected delegate field.
 * Exceptions from the wrapped connection propagate as thrown. The wrapper keeps no state beyond
 * that one reference.
 */
package CyvoVel;

import java.util.Hashtable;
import java.util.List;

public class ForwardingConnection
  implements DataConnection {
  protected DataConnection delegate;

  /**
   * The reference is stored as given; with null, each later call fails with a
   * NullPointerException.
   */
  public ForwardingConnection(DataConnection conn) {
    delegate = conn;
  }

  @Override
  public Dialect getDialect() {
    return delegate.getDialect();
  }

  @Override
  public Dialect getDefaultDialect() {
    return delegate.getDefaultDialect();
  }

  @Override
  public ProviderInfo getProviderInfo() {
    return delegate.getProviderInfo();
  }

  @Override
  public SessionHandle openSession(boolean ignoreHPRejection) throws Exception {
    // The flag is passed straight on; this class attaches no meaning to it.
    return delegate.openSession(ignoreHPRejection);
  }

  @Override
  public ConnectionConfig getConfig() {
    return delegate.getConfig();
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public String getVersion() {
    return delegate.getVersion();
  }

  @Override
  public List<String> getPropertyNames() {
    return delegate.getPropertyNames();
  }

  @Override
  public String getProperty(String key) {
    return delegate.getProperty(key);
  }

  @Override
  public void setProperty(String key, String value) throws Exception {
    // Property writes land on the wrapped connection, so anything else holding it sees them, and
    // reads come back from it; nothing is copied here.
    delegate.setProperty(key, value);
  }

  @Override
  public CatalogInfo[] getCatalogs() throws Exception {
    return delegate.getCatalogs();
  }

  @Override
  public Schema[] getSchemas(String schemaname) throws Exception {
    return delegate.getSchemas(schemaname);
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema, String table) throws Exception {
    return delegate.getTables(catalog, schema, table);
  }

  @Override
  public TableInfo[] getViews(String catalog, String schema, String table) throws Exception {
    return delegate.getViews(catalog, schema, table);
  }

  @Override
  public Column[] getColumns(String catalog, String schema, String table) throws Exception {
    return delegate.getColumns(catalog, schema, table);
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
    return delegate.getProcedures(catalog, schema, procedure);
  }

  @Override
  public Column[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
    return delegate.getProcedureParameters(catalog, schema, procedure);
  }

  @Override
  public Object getOptionValue(ConnectionOption option) {
    return delegate.getOptionValue(option);
  }

  @Override
  public void addListener(ConnectionListener listener) {
    // The listener is added to the wrapped connection; this wrapper keeps no listener list of its
    // own.
    delegate.addListener(listener);
  }

  @Override
  public boolean getBooleanProperty(String name, boolean def) {
    return delegate.getBooleanProperty(name, def);
  }

  @Override
  public int getIntProperty(String name, int def) {
    return delegate.getIntProperty(name, def);
  }

  @Override
  public Object getRawOptionValue(ConnectionOption option) {
    return delegate.getRawOptionValue(option);
  }

  @Override
  public String getStringOption(ConnectionOption option, String def) {
    return delegate.getStringOption(option, def);
  }

  @Override
  public String[] getStringArrayOption(ConnectionOption option, String[] def) {
    return delegate.getStringArrayOption(option, def);
  }

  @Override
  public boolean getBooleanOption(ConnectionOption option, boolean def) {
    return delegate.getBooleanOption(option, def);
  }

  @Override
  public int getIntOption(ConnectionOption option, int def) {
    return delegate.getIntOption(option, def);
  }

  @Override
  public boolean hasSchema(String schemaname) {
    return delegate.hasSchema(schemaname);
  }

  @Override
  public String getDescription() {
    return delegate.getDescription();
  }

  @Override
  public DataTypeProvider getTypeMapper() {
    return delegate.getTypeMapper();
  }

  @Override
  public ValueFormatter getInputFormatter() {
    return delegate.getInputFormatter();
  }

  @Override
  public ValueFormatter getOutputFormatter() {
    return delegate.getOutputFormatter();
  }

  @Override
  public QueryPlan createPlan(QueryNode q) {
    // Plans and the planner come from the wrapped connection; nothing here inspects or changes
    // them.
    return delegate.createPlan(q);
  }

  @Override
  public QueryPlanner getPlanner() {
    return delegate.getPlanner();
  }

  @Override
  public ServerInfo getServerInfo() throws Exception {
    return delegate.getServerInfo();
  }

  @Override
  public ConnectionLogger getLogger() {
    return delegate.getLogger();
  }

  @Override
  public CacheManager getCacheManager() {
    return delegate.getCacheManager();
  }

  @Override
  public FieldMetaCache getSchemaCache() {
    // Returns the wrapped connection's cache, so metadata cached through this wrapper and through
    // the wrapped connection is shared.
    return delegate.getSchemaCache();
  }

  @Override
  public MetadataProvider getMetadataProvider() {
    return delegate.getMetadataProvider();
  }

  @Override
  public Object unwrap(Class intfc) {
    // Only the wrapped connection is asked, so the answer is whatever it gives for the requested
    // type.
    return delegate.unwrap(intfc);
  }

  @Override
  public void registerTable(String name, int length, String catalog, String schema) {
    delegate.registerTable(name, length, catalog, schema);
  }

  @Override
  public void disconnect() throws Exception {
    // Disconnects the wrapped connection itself, which affects every other holder of it too.
    delegate.disconnect();
  }

  @Override
  public void refreshTable(String catalog, String schema, String table) throws Exception {
    delegate.refreshTable(catalog, schema, table);
  }

  @Override
  public Hashtable<String, ColumnRegistry> getColumnRegistries(QueryNode q) throws Exception {
    // The table is built by the wrapped connection and returned as is.
    return delegate.getColumnRegistries(q);
  }

  @Override
  public StatementCache getStatementCache() {
    return delegate.getStatementCache();
  }

  @Override
  public int getTimeout() {
    // Timeout, paging and auth settings are those of the wrapped connection; this class sets none
    // of its own.
    return delegate.getTimeout();
  }

  @Override
  public PagingInfo getPagingInfo() {
    return delegate.getPagingInfo();
  }

  @Override
  public void validate()
    throws CatalogException {
    // A CatalogException from the wrapped check is rethrown unchanged.
    delegate.validate();
  }

  @Override
  public AuthProvider getAuthProvider() {
    return delegate.getAuthProvider();
  }

  @Override
  public List<String> getSupportedValues(String type) {
    return delegate.getSupportedValues(type);
  }

  @Override
  public void setIntProperty(String key, int value) {
    // As with setProperty, the value is stored on the wrapped connection.
    delegate.setIntProperty(key, value);
  }

  @Override
  public void reportError(Exception e, int timeout) {
    // Error reports, with their timeout value, go to the wrapped connection.
    delegate.reportError(e, timeout);
  }
}
