package CyvoVel;

import java.math.BigDecimal;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The session of a Kintone connection. A statement text is parsed (SqlParser), its ? parameters
 * bound to their values, the passes run over the tree (AsteriskExpander, ConstantColumnVisitor),
 * and the table's or procedure's script run by the script engine for the statement's kind, with
 * the objects "connection" (ConnectionInfo) and "query" (SqlQuery); the operations the script
 * calls give the rows. The metadata comes from the scripts: the catalog's tables and procedures,
 * Sys_Tables for the app tables and Sys_TableColumns for their columns. The session is also the
 * store that runs the SELECT of a statement writing the rows it selects (INSERT ... SELECT, DELETE
 * ... WHERE RecordId IN (SELECT ...)), whose rows the operations then send in batches.
 */
public class KintoneSession implements Session, LocalStore {
  private final ConnectionInfo info;
  private final ScriptEngine engine;
  private final Map<String, TableInfo> tables = new HashMap<String, TableInfo>();
  private final DataTypeProvider types;
  private boolean connected;
  private int openStatements;
  private Column[] lastColumns = new Column[0];

  public KintoneSession(ConnectionInfo info, DataTypeProvider types) throws CatalogException {
    this.info = info;
    this.types = types;
    this.engine = new ScriptEngine(KintoneScriptCatalog.forKintone());
    // Operations are registered before any script runs, since the engine refuses an unregistered
    // operation when a script calls it.
    KintoneOperations.register(engine.getOperations());
    // Makes this session the connection's store, so statements writing the rows of a SELECT get
    // them through query, executeQuery and write.
    info.setStore(this);
    // Clearing the engine's metadata cache also empties the table map, so getTableInfo loads
    // tables again afterwards.
    engine.addMetadataCache(tables::clear);
  }

  public ScriptEngine getEngine() {
    return engine;
  }

  private Map<String, Object> objects(SqlQuery query) {
    // A new map is built per call, so call() can add stream objects without them reaching other
    // statements.
    Map<String, Object> objects = new HashMap<String, Object>();
    objects.put("connection", info);
    if (query != null) {
      objects.put("query", query);
    }
    return objects;
  }

  /** Whether the error is the engine's refusal of an operation that is not registered. */
  private static boolean notRegistered(CatalogException e) {
    return "NoSuchOperation".equals(e.getCode());
  }

  private static boolean isSystemTable(String name) {
    return name.toLowerCase().startsWith("sys_");
  }

  /** A JDBC name pattern (% any text, _ one character; null any name), ignoring case. */
  public static boolean like(String pattern, String name) {
    if (pattern == null) {
      return true;
    }
    // The (?is) flags make matching ignore case and let '.' match line breaks, so % also spans
    // them.
    StringBuilder re = new StringBuilder("(?is)");
    for (char c : pattern.toCharArray()) {
      // Every other character is quoted, so regex symbols in the pattern only match themselves.
      // For example, "A_%" matches "AB" and "abc" but not "A".
      re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
    }
    // The whole name must fit the pattern. A null name matches only a null pattern.
    return name != null && name.matches(re.toString());
  }

  @Override
  public Session getDelegate() {
    return this;
  }

  @Override
  public int getCount() {
    return openStatements;
  }

  @Override
  public boolean isReady() {
    return connected;
  }

  @Override
  public Column[] getColumns() {
    return lastColumns;
  }

  /**
   * The catalog's tables and, when kintoneadoListTables is registered, the app tables of the site
   * (their rows' attributes kept on the TableInfo, TableType among them).
   */
  @Override
  public TableInfo[] getTables(String catalog) throws Exception {
    // Catalog tables come first, and the app tables follow.
    List<TableInfo> result = new ArrayList<TableInfo>(engine.listTables());
    try {
      for (ParameterRecord row : engine.execute("Sys_Tables", "SELECT", new ParameterRecord(), objects(null))) {
        List<String> attributes = new ArrayList<String>();
        // Every value of the row is kept as name and value pairs in one flat list, in findNames
        // order.
        for (String name : java.util.Arrays.asList(row.findNames("*"))) {
          attributes.add(name);
          attributes.add(row.get(name));
        }
        result.add(new TableInfo(info.getCatalog(), info.getSchema(), row.get("TableName"), row.get("TableType"),
            row.get("Description"), row.get("Id"), false, attributes));
      }
    } catch (CatalogException e) {
      // Only the NoSuchOperation refusal is swallowed, leaving just the catalog tables. Any other
      // failure propagates.
      if (!notRegistered(e)) {
        throw e;
      }
    }
    return result.toArray(new TableInfo[0]);
  }

  /** A table's JDBC type: TableType of its row, SYSTEM TABLE for the Sys_ tables, else TABLE. */
  public static String getTableType(TableInfo table) {
    String type = table.getAttribute("TableType");
    // An empty TableType counts as missing.
    return type != null && type.length() > 0 ? type : isSystemTable(table.getTableName()) ? "SYSTEM TABLE" : "TABLE";
  }

  /**
   * A table with its columns: a catalog table from its script, an app table from the rows of
   * Sys_TableColumns (kintoneadoListColumns). Kept until the metadata cache is cleared.
   */
  public TableInfo getTableInfo(String table) throws CatalogException {
    // Cached under the lowercase name, so lookups ignore case. The spelling of the first request
    // is the one stored.
    String key = table.toLowerCase();
    TableInfo t = tables.get(key);
    if (t != null) {
      return t;
    }
    // A name whose script is <table>.RSD, in any case, is read from its script. Any other name is
    // looked up as an app table.
    if (engine.findTableScript(table).equalsIgnoreCase(table + ".RSD")) {
      t = engine.getTableInfo(table);
    } else {
      ParameterRecord input = new ParameterRecord();
      input.set("TableName", table);
      List<ParameterRecord> rows = engine.execute("Sys_TableColumns", "SELECT", input, objects(null));
      // No column rows means no such table. Nothing is cached then, so the next call asks again.
      if (rows.isEmpty()) {
        throw new CatalogException("TableNotFound", "The table '" + table + "' was not found.");
      }
      t = new TableInfo(info.getCatalog(), info.getSchema(), table, "TABLE", "", "", false, null);
      for (ParameterRecord row : rows) {
        t.getColumns().add(toColumn(table, row));
      }
    }
    tables.put(key, t);
    return t;
  }

  /**
   * Compared exactly, so only these lowercase spellings are left out of a column's attributes.
   */
  private static final List<String> COLUMN_FACTS = java.util.Arrays.asList("columnname", "iskey", "isnullable",
      "datatypename", "isreadonly", "columnsize", "numericscale", "numericprecision", "description", "tablename");

  /** A column of a Sys_TableColumns row; the row's other values are kept as its attributes. */
  private Column toColumn(String table, ParameterRecord row) {
    Map<String, String> attributes = new HashMap<String, String>();
    for (String name : java.util.Arrays.asList(row.findNames("*"))) {
      if (!COLUMN_FACTS.contains(name) && row.get(name) != null) {
        attributes.put(name, row.get(name));
      }
    }
    // The position is -1. IsNullable is true unless it says false, so a missing value means
    // nullable. IsKey and IsReadOnly need "true".
    return new Column(-1, info.getCatalog(), info.getSchema(), "", "", table, row.get("ColumnName"),
        typeOf(row.get("DataTypeName")), 0, toInt(row.get("ColumnSize")), toInt(row.get("NumericPrecision")),
        toInt(row.get("NumericScale")), "true".equalsIgnoreCase(row.get("IsKey")), false, false,
        "true".equalsIgnoreCase(row.get("IsReadOnly")), !"false".equalsIgnoreCase(row.get("IsNullable")), false, false,
        null, row.get("Description"), attributes);
  }

  private static int toInt(String s) {
    try {
      // A missing or non-numeric value becomes 0. Surrounding whitespace is allowed.
      return s == null ? 0 : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The java.sql.Types code of a script or column-list type name (xs:type). */
  static int typeOf(String name) {
    // A null name counts as string. Any unknown name, such as "float", falls to VARCHAR.
    switch (name == null ? "string" : name.toLowerCase()) {
      case "integer":
      case "int":
        return Types.INTEGER;
      case "long":
        return Types.BIGINT;
      case "double":
        return Types.DOUBLE;
      case "decimal":
        return Types.DECIMAL;
      case "date":
        return Types.DATE;
      case "time":
        return Types.TIME;
      case "datetime":
        return Types.TIMESTAMP;
      case "boolean":
        return Types.BOOLEAN;
      default:
        return Types.VARCHAR;
    }
  }

  @Override
  public ProcedureInfo[] getProcedures(String catalog, String schema, String filter, String[] types) throws Exception {
    List<ProcedureInfo> result = new ArrayList<ProcedureInfo>();
    for (TableInfo p : engine.listProcedures()) {
      // A null filter lists every procedure.
      if (like(filter, p.getTableName())) {
        result.add(new ProcedureInfo(info.getCatalog(), info.getSchema(), p));
      }
    }
    return result.toArray(new ProcedureInfo[0]);
  }

  /** A procedure with its inputs and result columns. */
  public TableInfo getProcedureInfo(String procedure) throws CatalogException {
    return engine.getProcedureInfo(procedure);
  }

  /** A procedure's input by name, ignoring case and the '#' that marks a multi-valued input. */
  public static Column findInput(TableInfo procedure, String name) {
    for (Column c : procedure.getInputs().getColumns()) {
      if (c.getColumnName().replaceAll("#$", "").equalsIgnoreCase(name.replaceAll("#$", ""))) {
        return c;
      }
    }
    return null;
  }

  @Override
  public Column[] getIndexes(String catalog, String schema, String table) throws Exception {
    // For an app table, an unknown name throws TableNotFound before any index row is read.
    TableInfo t = getTableInfo(table);
    List<Column> result = new ArrayList<Column>();
    for (IndexInfo index : getIndexInfo(catalog, schema, table)) {
      result.add(t.getColumns().getColumn(index.getColumnName()));
    }
    return result.toArray(new Column[0]);
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
    List<PrimaryKeyInfo> result = new ArrayList<PrimaryKeyInfo>();
    for (Column c : getTableInfo(table).getColumns().getColumns()) {
      if (c.isKey()) {
        // Key sequence numbers count from 1 in column order.
        result.add(new PrimaryKeyInfo(c, result.size() + 1));
      }
    }
    return result.toArray(new PrimaryKeyInfo[0]);
  }

  /** Kintone tables have no foreign keys. */
  @Override
  public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) {
    return new ForeignKeyInfo[0];
  }

  /** The rows of Sys_Indexes (coreListIndexes) for the table. */
  @Override
  public IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception {
    ParameterRecord input = new ParameterRecord();
    input.set("TableName", table);
    List<IndexInfo> result = new ArrayList<IndexInfo>();
    Map<String, Integer> positions = new HashMap<String, Integer>();
    for (ParameterRecord row : engine.execute("Sys_Indexes", "SELECT", input, objects(null))) {
      String index = row.get("IndexName");
      // The position counts from 1 within each index, in row order. Two rows of index IX get 1 and
      // 2.
      int position = positions.merge(index, 1, Integer::sum);
      result.add(new IndexInfo(row.get("TableName"), index, row.get("ColumnName"), "true".equalsIgnoreCase(row.get("IsUnique")),
          position, row.get("SortOrder")));
    }
    return result.toArray(new IndexInfo[0]);
  }

  /** Kintone tables have no foreign keys, so no key is referred to. */
  @Override
  public ExportedKeyInfo[] getExportedKeys(String catalog, String schema, String table) {
    return new ExportedKeyInfo[0];
  }

  @Override
  public TypeInfo[] getTypeInfo(String catalog, String schema, String table, int nullable) {
    List<TypeInfo> result = new ArrayList<TypeInfo>();
    TypeInfo[] all = types.getTypeInfo();
    // A null array from the provider gives no types. Only types whose nullable flag equals the
    // argument are kept.
    for (int i = 0; all != null && i < all.length; i++) {
      if (all[i].nullable == nullable) {
        result.add(all[i]);
      }
    }
    return result.toArray(new TypeInfo[0]);
  }

  @Override
  public Statement open(ConnectionInfo info) {
    // Counted when opened. closeStatement uncounts only a statement not yet marked closed.
    openStatements++;
    return new Statement(info);
  }

  @Override
  public void closeStatement(Statement statement) {
    if (!statement.isClosed()) {
      openStatements--;
    }
  }

  /**
   * Connects: runs Sys_Connect, whose kintoneadoTestConnection sends a request that fails on a
   * wrong URL or credentials. Until that operation is registered there is nothing to test with.
   */
  @Override
  public void begin() throws Exception {
    try {
      engine.execute("Sys_Connect", "SELECT", new ParameterRecord(), objects(null));
    } catch (CatalogException e) {
      // A refusal because kintoneadoTestConnection is not registered still counts as connected.
      // Any other error leaves connected false.
      if (!notRegistered(e)) {
        throw e;
      }
    }
    connected = true;
  }

  /** Kintone writes each change when it is made; this connects a disconnected session again. */
  @Override
  public void commit() throws Exception {
    if (!connected) {
      begin();
    }
  }

  @Override
  public void disconnect() {
    connected = false;
  }

  @Override
  public void reset() {
    lastColumns = new Column[0];
  }

  /** Kintone has no transactions: changes are written when made, either way. */
  @Override
  public void setAutoCommit(boolean autoCommit) {
  }

  @Override
  public void clearWarnings() {
  }

  /** Runs SYS_CLEARMETADATACACHE, whose coreClearMetadataCache clears the kept tables. */
  @Override
  public void clearCache() throws Exception {
    engine.executeProcedure("SYS_CLEARMETADATACACHE", new ParameterRecord(), objects(null));
  }

  @Override
  public void cancel() throws Exception {
    throw new SQLFeatureNotSupportedException("A running Kintone request cannot be cancelled.");
  }

  /** A hint only: the rows of a Kintone request come by the Pagesize property. */
  @Override
  public void setFetchSize(int size) {
  }

  @Override
  public ResultSet executeQuery(Statement statement, Query query, int batchSize) throws Exception {
    statement.setQuery(query);
    ResultBundle bundle = execute(statement);
    // An empty first array means the statement gave no result set, as for an INSERT or an empty
    // statement text.
    if (bundle.getFirstArray().length == 0) {
      throw new CatalogException("Statement", "The statement did not give a result set.");
    }
    return bundle.getFirstArray()[0].getResultSet();
  }

  /** Parses the statement's query, binds its parameters and runs it. */
  @Override
  public ResultBundle execute(Statement statement) throws Exception {
    Query query = statement.getQuery();
    SqlQuery sql = SqlParser.parse(query.getText());
    Object[] parameters = query.getParameters();
    // The counts must match exactly. Values are then bound 1-based, in the order given.
    if (parameters.length != sql.getParameterCount()) {
      throw new CatalogException("InvalidParameter", "The statement has " + sql.getParameterCount()
          + " parameters, but " + parameters.length + " values were given.");
    }
    for (int i = 0; i < parameters.length; i++) {
      sql.setParameter(i + 1, parameters[i]);
    }
    // An empty statement returns empty results without reconnecting.
    if (sql.isEmpty()) {
      return new ResultBundle(new PrimaryEntry[0], new SecondaryEntry[0]);
    }
    // A disconnected session runs Sys_Connect again before the statement runs.
    commit();
    SqlStatement tree = sql.getStatement();
    ResultSet result;
    switch (tree.getStatementType()) {
      case SELECT:
        result = select(sql, (SelectStatement) tree, query.getMaxRows());
        break;
      case EXECUTE:
        result = call(sql, tree, query.getMaxRows());
        break;
      case INSERT:
      case UPDATE:
      case DELETE:
        // Cleared before the script runs, so it holds only the rows this statement's batches send.
        written.clear();
        List<ParameterRecord> rows = engine.execute(tree.getTableName(), tree.getStatementType().name(), input(tree), objects(sql));
        // An operation may first give a row with the number of rows written (@affectedrows); the
        // rows after it are those written (their ids and revisions), empty when there are none.
        // Rows written in batches (the rows of a SELECT) are counted as the store was given them.
        int count = rows.size();
        if (!rows.isEmpty() && rows.get(0).get("@affectedrows") != null) {
          count = PlatformUtils.parseInt(rows.get(0).get("@affectedrows"), 0);
          rows = new ArrayList<ParameterRecord>(rows.subList(1, rows.size()));
          // Rows with no values are dropped, so an operation giving only the count yields an empty
          // key set.
          rows.removeIf(row -> row.findNames("*").length == 0);
        }
        // When any rows were written in batches, their number is the update count instead of
        // count.
        return new ResultBundle(new PrimaryEntry[0], new SecondaryEntry[] { new SecondaryEntry(written.isEmpty() ? count : written.size(), keys(rows)) });
      default:
        throw new CatalogException("NotSupported", tree.getStatementType() + " statements are not supported.");
    }
    // Only SELECT and EXEC get here. INSERT, UPDATE and DELETE return earlier and leave
    // lastColumns as it was.
    lastColumns = result.getColumns();
    return new ResultBundle(new PrimaryEntry[] { new PrimaryEntry(result) }, new SecondaryEntry[0]);
  }

  /**
   * The statement's item for its script: the values its fields give their columns (INSERT, UPDATE)
   * and the values its WHERE sets columns equal to (column = value, joined by AND), by column name.
   */
  private static ParameterRecord input(SqlStatement tree) {
    ParameterRecord input = new ParameterRecord();
    for (SortItem field : tree.getFields()) {
      // Only fields whose value is a literal go in. Any other expression is left out.
      if (field.getName() != null && field.getValueNode() instanceof LiteralValue) {
        input.set(field.getName(), ((LiteralValue) field.getValueNode()).getValue().asString(null));
      }
    }
    // WHERE equalities are set after the fields, so on a shared name the WHERE value wins.
    addEqualities(tree.getCriteria(), input);
    return input;
  }

  private static void addEqualities(Criteria criteria, ParameterRecord input) {
    // Only AND is descended into. Nothing below an OR is taken.
    if (criteria instanceof CompoundCriteria && ((CompoundCriteria) criteria).getOperator() == LogicalOperator.And) {
      addEqualities(((CompoundCriteria) criteria).getLeft(), input);
      addEqualities(((CompoundCriteria) criteria).getRight(), input);
    } else if (criteria instanceof ComparisonCriteria && "=".equals(((ComparisonCriteria) criteria).getOperator())) {
      Criteria left = ((ComparisonCriteria) criteria).getLeft();
      Criteria right = ((ComparisonCriteria) criteria).getRight();
      // Only column = literal, in that order, is taken. literal = column is not.
      if (left instanceof ColumnReference && right instanceof LiteralValue) {
        input.set(((ColumnReference) left).getName(), ((LiteralValue) right).getValue().asString(null));
      }
    }
  }

  /** The rows an INSERT, UPDATE or DELETE operation gave back, every value as text. */
  private static ResultSet keys(List<ParameterRecord> rows) {
    List<String> names = new ArrayList<String>();
    for (ParameterRecord row : rows) {
      for (String name : java.util.Arrays.asList(row.findNames("*"))) {
        // The columns are the union of every row's names, in first-seen order. A row lacking a
        // name gets null there.
        if (!names.contains(name)) {
          names.add(name);
        }
      }
    }
    Column[] columns = new Column[names.size()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = new Column(i, null, null, null, null, null, names.get(i), Types.VARCHAR, 0, 0, 0, 0,
          false, false, false, true, true, true, false, null, null, null);
    }
    ResultSet keys = new ResultSet(columns);
    for (ParameterRecord row : rows) {
      Object[] values = new Object[columns.length];
      for (int i = 0; i < values.length; i++) {
        values[i] = row.get(names.get(i));
      }
      keys.addRow(values);
    }
    return keys;
  }

  /** A result column: the table's column under the item's alias. */
  private static Column resultColumn(Column c, String label) {
    return new Column(-1, c.getCatalogName(), c.getSchemaName(), c.getTableAlias(), label, c.getTableName(),
        c.getColumnName(), c.getDataType(), 0, c.getColumnSize(), c.getPrecision(), c.getScale(), c.isKey(), false,
        false, c.isReadOnly(), c.isNullable(), true, false, c.getDataTypeName(), c.getDescription(), null);
  }

  private static Column constantColumn(String name, Value2 value) {
    // A number is typed by its Java class: BigDecimal gives DECIMAL, Double gives DOUBLE, anything
    // else gives BIGINT. Unknown kinds give VARCHAR.
    int type = value.getType() == ValueType.NUMBER ? (value.getValue() instanceof BigDecimal ? Types.DECIMAL
        : value.getValue() instanceof Double ? Types.DOUBLE : Types.BIGINT)
        : value.getType() == ValueType.BOOLEAN ? Types.BOOLEAN
        : value.getType() == ValueType.DATETIME ? Types.TIMESTAMP : Types.VARCHAR;
    return new Column(-1, null, null, null, name, null, name, type, 0, 0, 0, 0, false, false, false, true, true,
        true, false, null, null, null);
  }

  /**
   * SELECT: * expanded to the table's columns, the table's script run for GET, and of each row
   * the values of the select list: a column's value read as its type, a constant as written, any
   * other item (a function call, a virtual column such as _ROW_NUMBER_) evaluated over each row
   * returned, its column typed by its first value that is not NULL. A SELECT with no table gives
   * one row.
   */
  private ResultSet select(SqlQuery sql, SelectStatement tree, int maxRows) throws Exception {
    String table = tree.getTableName();
    // A SELECT with no FROM has no table. Its rows are one empty record.
    TableInfo t = table == null ? null : getTableInfo(table);
    Hashtable<String, ColumnRegistry> registries = new Hashtable<String, ColumnRegistry>();
    if (t != null) {
      registries.put(table.toLowerCase(), t.getColumns());
    }
    QueryContext context = new QueryContext(tree, registries);
    List<Exception> errors = new ArrayList<Exception>();
    new AsteriskExpander(context, errors).run();
    new ConstantColumnVisitor(context, errors).run();
    // The passes collect errors rather than throwing. Only the first is thrown.
    if (!errors.isEmpty()) {
      throw errors.get(0);
    }
    List<SortItem> items = tree.getColumns();
    Column[] columns = new Column[items.size()];
    Value2[] constants = new Value2[items.size()];
    for (int i = 0; i < columns.length; i++) {
      SortItem item = items.get(i);
      Column c = t == null ? null : t.getColumns().getColumn(item.getName());
      // A plain column reference must exist in the table unless it names a virtual column. Those,
      // function calls and other expressions leave columns[i] null here and are evaluated per row
      // below.
      if (item instanceof ColumnReference && !(item instanceof FunctionCall)
          && (c != null || FunctionRegistry.findVirtualColumn(item.getName(), null) == null)) {
        if (c == null) {
          throw new CatalogException("ColumnNotFound", "The column '" + item.getName() + "' was not found"
              + (table == null ? "." : " in the table " + table + "."));
        }
        columns[i] = resultColumn(c, item.hasAlias() ? item.getAlias() : c.getColumnName());
      } else if (item.getValueNode() instanceof LiteralValue) {
        constants[i] = ((LiteralValue) item.getValueNode()).getValue();
        columns[i] = constantColumn(item.getName(), constants[i]);
      }
    }
    // The script gets only the equalities of WHERE, through input(tree). The whole WHERE is
    // applied again to the rows it returns.
    List<ParameterRecord> rows = t == null ? java.util.Collections.singletonList(new ParameterRecord())
        : engine.execute(table, "SELECT", input(tree), objects(sql));
    // Fetched columns carry the FROM alias, so alias-qualified references in WHERE and ORDER BY
    // resolve.
    Column[] fetched = fetchedColumns(t, tree.getTable() == null ? null : tree.getTable().getAlias());
    List<Object[]> kept = new ArrayList<Object[]>();
    RowFilter filter = new RowFilter(tree.getCriteria(), null);
    for (ParameterRecord row : rows) {
      Object[] values = new Object[fetched.length];
      for (int i = 0; i < values.length; i++) {
        // Values are converted to each column's type before filtering, so WHERE compares typed
        // values.
        values[i] = ResultSet.toValue(row.get(fetched[i].getColumnName()), fetched[i].getDataType());
      }
      if (filter.matches(fetched, values)) {
        kept.add(values);
      }
    }
    // Rows are filtered, then sorted, then cut by OFFSET and LIMIT, and only then by maxRows.
    sort(tree, fetched, kept);
    // A negative offset counts as 0, and an offset past the end gives no rows. A negative limit
    // means no limit. For example, offset 5 and limit 10 over 12 rows keep rows 5 to 11, which is
    // 7 rows.
    int from = Math.min(Math.max(tree.getOffset(), 0), kept.size());
    int to = tree.getLimit() >= 0 ? Math.min(kept.size(), from + tree.getLimit()) : kept.size();
    QueryEvaluator evaluator = new QueryEvaluator(new EvaluationContext(), null);
    RowCursor cursor = new RowCursor(new RowSchema(fetched));
    List<Object[]> selected = new ArrayList<Object[]>();
    for (Object[] row : kept.subList(from, to)) {
      // A maxRows of 0 or less means no cap.
      if (maxRows > 0 && selected.size() >= maxRows) {
        break;
      }
      // The cursor is moved to the current row so evaluated items read its values.
      cursor.next(row);
      Object[] values = new Object[columns.length];
      for (int i = 0; i < values.length; i++) {
        values[i] = constants[i] != null ? constants[i].getValue() : columns[i] == null ? evaluator.evaluate(items.get(i), cursor)
            : row[indexOf(fetched, columns[i].getColumnName())];
      }
      selected.add(values);
    }
    for (int i = 0; i < columns.length; i++) {
      Object value = null;
      // Scans down for the first non-null value of an evaluated item. With no rows, or only NULLs,
      // the type comes from Value2.of(null).
      for (int r = 0; columns[i] == null && value == null && r < selected.size(); r++) {
        value = selected.get(r)[i];
      }
      SortItem item = items.get(i);
      // The label is the alias, else the name for a reference, else the item's SQL text.
      columns[i] = columns[i] != null ? columns[i] : constantColumn(item.hasAlias() ? item.getAlias()
          : item instanceof ColumnReference ? item.getName() : item.toSql(), Value2.of(value));
    }
    ResultSet result = new ResultSet(columns);
    selected.forEach(result::addRow);
    return result;
  }

  /**
   * The columns of a table's fetched rows, which its WHERE and ORDER BY are applied to: the table's
   * columns and inputs, under the FROM clause's alias, named without the '#' of a multi-valued name.
   */
  private static Column[] fetchedColumns(TableInfo t, String alias) {
    List<Column> result = new ArrayList<Column>();
    if (t != null) {
      List<Column> all = new ArrayList<Column>(t.getColumns().getColumns());
      all.addAll(t.getInputs().getColumns());
      for (Column c : all) {
        // The label drops a trailing '#', but the column name keeps it, so row values are read
        // under the name with '#'.
        result.add(new Column(-1, c.getCatalogName(), c.getSchemaName(), alias, c.getColumnName().replaceAll("#$", ""),
            c.getTableName(), c.getColumnName(), c.getDataType(), 0, c.getColumnSize(), c.getPrecision(), c.getScale(),
            c.isKey(), false, false, c.isReadOnly(), c.isNullable(), true, false, c.getDataTypeName(), c.getDescription(), null));
      }
    }
    return result.toArray(new Column[0]);
  }

  private static int indexOf(Column[] columns, String name) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getColumnName().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sorts the rows by the statement's ORDER BY: each item's value (a select-list alias stands for
   * its item), NULL before any value, text beside other values compared as text.
   */
  private static void sort(SelectStatement tree, Column[] fetched, List<Object[]> rows) throws CatalogException {
    List<SortItem> order = new ArrayList<SortItem>();
    for (SortItem item : tree.getOrderBy()) {
      SortItem named = item;
      for (SortItem column : tree.getColumns()) {
        // Only a bare name is matched to an alias. When several select items share the alias, the
        // last one wins.
        if (item.getValueNode() == null && column.hasAlias() && column.getAlias().equalsIgnoreCase(item.getName())) {
          named = column;
        }
      }
      order.add(named);
    }
    if (order.isEmpty()) {
      return;
    }
    QueryEvaluator evaluator = new QueryEvaluator(new EvaluationContext(), null);
    RowCursor cursor = new RowCursor(new RowSchema(fetched));
    // Keys are computed once per row rather than once per comparison.
    final Map<Object[], Object[]> keys = new java.util.IdentityHashMap<Object[], Object[]>();
    for (Object[] row : rows) {
      cursor.next(row);
      Object[] key = new Object[order.size()];
      for (int i = 0; i < key.length; i++) {
        key[i] = evaluator.evaluate(order.get(i), cursor);
      }
      keys.put(row, key);
    }
    final boolean[] descending = new boolean[order.size()];
    for (int i = 0; i < descending.length; i++) {
      // The direction comes from the ORDER BY item at the same index, not from the select item an
      // alias stands for.
      descending[i] = tree.getOrderBy().get(i).isDescending();
    }
    // List.sort is stable, so rows with equal keys keep their fetched order.
    rows.sort((a, b) -> {
      for (int i = 0; i < descending.length; i++) {
        int c = compare(keys.get(a)[i], keys.get(b)[i]);
        if (c != 0) {
          return descending[i] ? -c : c;
        }
      }
      return 0;
    });
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      // NULL comes first ascending, and last under DESC because the result is negated.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    // Values of the same class compare naturally. Mixed classes compare as text: Integer 10
    // against Long 9 compares "10" with "9", so 10 sorts first.
    if (a.getClass() == b.getClass() && a instanceof Comparable) {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareTo(b.toString());
  }

  /**
   * EXEC / CALL: the arguments given by name go to those inputs, the others to the procedure's
   * inputs in order; the procedure's script runs and its rows are read as its result columns.
   */
  private ResultSet call(SqlQuery sql, SqlStatement tree, int maxRows) throws Exception {
    String name = tree.getTableName();
    TableInfo procedure = getProcedureInfo(name);
    List<Column> inputs = procedure.getInputs().getColumns();
    ParameterRecord input = new ParameterRecord();
    Map<String, Object> objects = objects(sql);
    int position = 0;
    for (SortItem arg : tree.getFields()) {
      String inputName;
      if (arg.getName() != null) {
        // A leading '@' is dropped from a named argument.
        inputName = arg.getName().startsWith("@") ? arg.getName().substring(1) : arg.getName();
      } else if (position < inputs.size()) {
        inputName = inputs.get(position++).getColumnName();
      } else {
        throw new CatalogException("InvalidParameter", "The procedure " + name + " takes " + inputs.size() + " inputs.");
      }
      // Checked ignoring case and a trailing '#'.
      if (findInput(procedure, inputName) == null) {
        throw new CatalogException("InvalidParameter", "The procedure " + name + " has no input " + inputName + ".");
      }
      Value2 value = arg.getValueNode() instanceof LiteralValue ? ((LiteralValue) arg.getValueNode()).getValue() : null;
      // Only literal arguments are accepted. Any other expression throws.
      if (value == null) {
        throw new CatalogException("InvalidParameter", "The input " + inputName + " must be given a value.");
      }
      Object raw = value.getValue();
      if (raw instanceof byte[] || raw instanceof java.io.InputStream || raw instanceof java.io.OutputStream) {
        // A stream input (Content) or output (FileStream) goes to the operation as an object of its name.
        objects.put(findInput(procedure, inputName).getColumnName(),
            raw instanceof byte[] ? new java.io.ByteArrayInputStream((byte[]) raw) : raw);
        continue;
      }
      // Stored under the name as the call spelled it, not the declared spelling.
      input.set(inputName, value.asString(null));
    }
    List<Column> outputs = procedure.getColumns().getColumns();
    ResultSet result = new ResultSet(outputs.toArray(new Column[0]));
    for (ParameterRecord row : engine.executeProcedure(name, input, objects)) {
      if (maxRows > 0 && result.getRowCount() >= maxRows) {
        break;
      }
      Object[] values = new Object[outputs.size()];
      for (int i = 0; i < values.length; i++) {
        // Values are read by each output column's declared name and converted to its type.
        values[i] = ResultSet.toValue(row.get(outputs.get(i).getColumnName()), outputs.get(i).getDataType());
      }
      result.addRow(values);
    }
    return result;
  }

  /** The rows a batch of the running statement wrote (LocalStore.write). */
  private final List<ParameterRecord> written = new ArrayList<ParameterRecord>();

  private ResultSet run(String select) throws CatalogException {
    SqlQuery sql = SqlParser.parse(select);
    if (!(sql.getStatement() instanceof SelectStatement)) {
      throw new CatalogException("NotSupported", "Only a SELECT can give the rows of a batch: " + select);
    }
    try {
      // A maxRows of 0 means every row of the batch.
      return select(sql, (SelectStatement) sql.getStatement(), 0);
    } catch (CatalogException e) {
      // A CatalogException passes through unchanged. Any other error is wrapped as DataAccess with
      // its message.
      throw e;
    } catch (Exception e) {
      throw new CatalogException("DataAccess", ExceptionUtil.getMessage(e), e);
    }
  }

  private static String text(Object value) {
    // BigDecimal is written with toPlainString, so 1E+3 becomes 1000 rather than exponent form.
    return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
  }

  @Override
  public ResultTable query(SqlText select) throws CatalogException {
    final ResultSet rows = run(select.toString());
    final Column[] columns = rows.getColumns();
    return new ResultTable() {
      @Override
      public int getRowCount() {
        return rows.getRowCount();
      }

      @Override
      public boolean next() {
        return rows.next();
      }

      @Override
      public String[] getColumnNames() {
        String[] names = new String[columns.length];
        for (int i = 0; i < names.length; i++) {
          names[i] = columns[i].getLabel();
        }
        return names;
      }

      @Override
      public String getString(int column) throws CatalogException {
        // Columns are 1-based here and 0-based in the ResultSet.
        return text(rows.getValue(column - 1));
      }

      @Override
      public int findColumn(String name) throws CatalogException {
        for (int i = 0; i < columns.length; i++) {
          // Labels are compared ignoring case, and the first match wins.
          if (columns[i].getLabel().equalsIgnoreCase(name)) {
            return i + 1;
          }
        }
        throw new CatalogException("ColumnNotFound", "The column '" + name + "' was not found.");
      }
    };
  }

  @Override
  public ParameterRecord[] executeQuery(String select) throws CatalogException {
    ResultSet rows = run(select);
    List<ParameterRecord> result = new ArrayList<ParameterRecord>();
    while (rows.next()) {
      ParameterRecord row = new ParameterRecord();
      for (int i = 0; i < rows.getColumns().length; i++) {
        row.set(rows.getColumns()[i].getLabel(), text(rows.getValue(i)));
      }
      result.add(row);
    }
    return result.toArray(new ParameterRecord[0]);
  }

  /** The rows are kept until the statement ends; nothing else is held for a SELECT. */
  @Override
  public void release(String select) {
  }

  @Override
  public void write(String table, List<ParameterRecord> rows) {
    // Rows accumulate across batches. execute clears them at the start of each INSERT, UPDATE or
    // DELETE.
    written.addAll(rows);
  }
}
