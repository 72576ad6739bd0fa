package cdata.jdbc.kintone;

import CyvoVel.CatalogException;
import CyvoVel.Column;
import CyvoVel.ConnectionInfo;
import CyvoVel.ForeignKeyInfo;
import CyvoVel.IndexInfo;
import CyvoVel.KintoneDriverInfo;
import CyvoVel.KintoneSession;
import CyvoVel.PrimaryKeyInfo;
import CyvoVel.ProcedureInfo;
import CyvoVel.Session;
import CyvoVel.TableInfo;
import CyvoVel.TypeInfo;
import CyvoVel.JdbcResultSet;
import CyvoVel.JdbcResultSetMetaData;
import CyvoVel.JdbcConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a Kintone connection: the tables and procedures of the scripts (and the app
 * tables of the site, through Sys_Tables and Sys_TableColumns) as the session gives them, the
 * data types of AbstractDataTypeProvider, and the driver's identity and operators from
 * KintoneDriverInfo.
 */
public class KintoneDatabaseMetaData implements DatabaseMetaData {
  private final JdbcConnection connection;
  private final Session session;
  private final ConnectionInfo info;

  /**
   * The session and connection info are read once here and used by every metadata call that
   * follows.
   */
  KintoneDatabaseMetaData(JdbcConnection connection) {
    this.connection = connection;
    this.session = connection.getSession();
    this.info = connection.getConnectionInfo();
  }

  /**
   * Any failure, including a delegate that is not a KintoneSession, leaves this method as a
   * SQLException.
   */
  private KintoneSession kintone() throws SQLException {
    try {
      return (KintoneSession) session.getDelegate();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  /**
   * A result of the given columns ("NAME:t", t = s text, i int, h short, b boolean, l long) and rows.
   */
  private ResultSet result(String spec, List<Object[]> rows) throws SQLException {
    // The spec lists the column names and types in the same order as the values of each row. For
    // example, "NAME,SIZE:i" gives a VARCHAR NAME and an INTEGER SIZE.
    String[] names = spec.split(",");
    Column[] columns = new Column[names.length];
    for (int i = 0; i < names.length; i++) {
      String[] p = names[i].split(":");
      // Only the first letter after the colon counts. A column with no colon is VARCHAR.
      char t = p.length > 1 ? p[1].charAt(0) : 's';
      // An unknown type letter also gives VARCHAR rather than an error.
      int type = t == 'i' ? Types.INTEGER : t == 'h' ? Types.SMALLINT : t == 'b' ? Types.BOOLEAN : t == 'l' ? Types.BIGINT : Types.VARCHAR;
      columns[i] = new Column(i, null, null, null, null, null, p[0], type, 0, 0, 0, 0, false, false, false, true, true,
          true, false, null, null, null);
    }
    CyvoVel.ResultSet data = new CyvoVel.ResultSet(columns);
    for (Object[] row : rows) {
      data.addRow(row);
    }
    // The rows are held in memory, so the ResultSet does no further session work.
    return new JdbcResultSet(new JdbcResultSetMetaData(data, connection.getTypeProvider()), connection);
  }

  private ResultSet empty(String spec) throws SQLException {
    return result(spec, new ArrayList<Object[]>());
  }

  /**
   * A null catalog matches any catalog, and a given catalog is compared with the connection's
   * catalog ignoring case. The schema is matched as a pattern against the single schema of the
   * connection.
   */
  private boolean inCatalog(String catalog, String schemaPattern) {
    return (catalog == null || catalog.equalsIgnoreCase(info.getCatalog())) && KintoneSession.like(schemaPattern, info.getSchema());
  }

  private List<TableInfo> tables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
    List<TableInfo> result = new ArrayList<TableInfo>();
    // When the catalog or schema does not match, the result is empty and the session is not asked.
    if (!inCatalog(catalog, schemaPattern)) {
      return result;
    }
    try {
      for (TableInfo t : session.getTables(info.getCatalog())) {
        if (KintoneSession.like(tablePattern, t.getTableName())) {
          result.add(t);
        }
      }
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
    return result;
  }

  /**
   * This looks the table up by name through the Kintone session, so every call is a separate
   * lookup.
   */
  private TableInfo table(String name) throws SQLException {
    return kintone().getTableInfo(name);
  }

  private String typeName(Column c) {
    // The native type name is used when the provider has one. Otherwise the column's own data type
    // name is used.
    String name = connection.getTypeProvider().getNativeTypeName(c);
    return name != null ? name : c.getDataTypeName();
  }

  private static short nullable(Column c) {
    return (short) (c.isNullable() ? columnNullable : columnNoNulls);
  }

  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableInfo t : tables(catalog, schemaPattern, tableNamePattern)) {
      String type = KintoneSession.getTableType(t);
      // A null types array means all types. An empty array matches nothing, because wanted stays
      // false.
      boolean wanted = types == null;
      for (int i = 0; types != null && i < types.length; i++) {
        // The table type is compared with each requested type ignoring case, so "table" selects
        // TABLE.
        wanted |= type.equalsIgnoreCase(types[i]);
      }
      if (wanted) {
        rows.add(new Object[] { info.getCatalog(), info.getSchema(), t.getTableName(), type, t.getDescription(), null, null, null, null, null });
      }
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (TableInfo listed : tables(catalog, schemaPattern, tableNamePattern)) {
      // Position counts every column of the table, including those the pattern skips.
      // ORDINAL_POSITION is therefore the column's place in the table: if the pattern matches only
      // the third column, it reports 3.
      int position = 0;
      // The listed TableInfo is looked up again by name to get its columns.
      for (Column c : table(listed.getTableName()).getColumns().getColumns()) {
        position++;
        if (KintoneSession.like(columnNamePattern, c.getColumnName())) {
          // This row holds 24 values in the order of the spec below. NULLABLE is widened to int
          // because that column is declared :i.
          rows.add(new Object[] { info.getCatalog(), info.getSchema(), listed.getTableName(), c.getColumnName(), c.getDataType(),
              typeName(c), c.getColumnSize(), null, c.getScale(), 10, (int) nullable(c), c.getDescription(), null, null, null,
              c.getColumnSize(), position, c.isNullable() ? "YES" : "NO", null, null, null, null, "NO", "NO" });
        }
      }
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:i,"
        + "NUM_PREC_RADIX:i,NULLABLE:i,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,"
        + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:h,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
  }

  /**
   * The procedure pattern is passed on to the session, while the catalog and schema are checked
   * here first.
   */
  private ProcedureInfo[] procedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
    if (!inCatalog(catalog, schemaPattern)) {
      return new ProcedureInfo[0];
    }
    try {
      return session.getProcedures(info.getCatalog(), info.getSchema(), procedurePattern, null);
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (ProcedureInfo p : procedures(catalog, schemaPattern, procedureNamePattern)) {
      String name = p.getInfo().getTableName();
      // PROCEDURE_NAME and SPECIFIC_NAME are both the procedure's name, and every procedure is
      // reported as returning a result.
      rows.add(new Object[] { p.getCatalogName(), p.getSchemaName(), name, null, null, null, p.getInfo().getDescription(),
          (short) procedureReturnsResult, name });
    }
    return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE:h,SPECIFIC_NAME", rows);
  }

  /** The inputs of each procedure (COLUMN_TYPE in) and its result columns (result), '#' left off the names. */
  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    for (ProcedureInfo p : procedures(catalog, schemaPattern, procedureNamePattern)) {
      String name = p.getInfo().getTableName();
      int position = 0;
      List<Column> inputs = p.getInfo().getInputs().getColumns();
      List<Column> outputs = p.getInfo().getColumns().getColumns();
      // One index runs over the inputs and then the outputs. Indexes below inputs.size() are
      // inputs.
      for (int i = 0; i < inputs.size() + outputs.size(); i++) {
        boolean input = i < inputs.size();
        Column c = input ? inputs.get(i) : outputs.get(i - inputs.size());
        // Only a '#' at the very end is removed. For example, "id#" becomes "id" but "a#b" is left
        // as is. The column pattern is matched against the name without the '#'.
        String column = c.getColumnName().replaceAll("#$", "");
        // Positions restart at 1 on the first output and count columns the pattern skips. With 2
        // inputs and 3 outputs, the positions are 1, 2, then 1, 2, 3.
        position = i == inputs.size() ? 1 : position + 1;
        if (KintoneSession.like(columnNamePattern, column)) {
          // The short casts match the :h columns of the spec. COLUMN_DEF is the column's "default"
          // attribute.
          rows.add(new Object[] { p.getCatalogName(), p.getSchemaName(), name, column,
              (short) (input ? procedureColumnIn : procedureColumnResult), c.getDataType(), typeName(c), c.getColumnSize(),
              c.getColumnSize(), (short) c.getScale(), (short) 10, nullable(c), c.getDescription(), c.getAttribute("default"),
              null, null, c.getColumnSize(), position, c.isNullable() ? "YES" : "NO", name });
        }
      }
    }
    return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:h,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,"
        + "SCALE:h,RADIX:h,NULLABLE:h,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,"
        + "IS_NULLABLE,SPECIFIC_NAME", rows);
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inCatalog(catalog, schema)) {
      try {
        // Only the table argument reaches the session. The catalog and schema that are sent are
        // the connection's own.
        for (PrimaryKeyInfo k : session.getPrimaryKeys(info.getCatalog(), info.getSchema(), table)) {
          // TABLE_NAME is the name of the table as looked up, not the argument as written, and it
          // is looked up again for each key column.
          rows.add(new Object[] { info.getCatalog(), info.getSchema(), table(table).getTableName(), k.getColumn().getColumnName(),
              (short) k.getKeySeq(), "PrimaryKey" });
        }
      } catch (Exception e) {
        throw JdbcConnection.toSQLException(e);
      }
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:h,PK_NAME", rows);
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inCatalog(catalog, schema)) {
      try {
        // The scope and nullable arguments are not used. The primary key columns are always
        // reported with session scope and as real columns.
        for (PrimaryKeyInfo k : session.getPrimaryKeys(info.getCatalog(), info.getSchema(), table)) {
          Column c = k.getColumn();
          rows.add(new Object[] { (short) bestRowSession, c.getColumnName(), c.getDataType(), typeName(c), c.getColumnSize(), null,
              (short) c.getScale(), (short) bestRowNotPseudo });
        }
      } catch (Exception e) {
        throw JdbcConnection.toSQLException(e);
      }
    }
    return result("SCOPE:h,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:h,PSEUDO_COLUMN:h", rows);
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inCatalog(catalog, schema)) {
      try {
        for (IndexInfo x : session.getIndexInfo(info.getCatalog(), info.getSchema(), table)) {
          // With unique set, only unique index entries are kept. Otherwise all are kept.
          if (x.isUnique() || !unique) {
            // NON_UNIQUE is the inverse of isUnique, and every index is reported as
            // tableIndexOther. The approximate argument is not used, and CARDINALITY and PAGES
            // stay null.
            rows.add(new Object[] { info.getCatalog(), info.getSchema(), x.getTableName(), !x.isUnique(), null, x.getIndexName(),
                tableIndexOther, (short) x.getPosition(), x.getColumnName(), x.getSortOrder(), null, null, null });
          }
        }
      } catch (Exception e) {
        throw JdbcConnection.toSQLException(e);
      }
    }
    return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE:b,INDEX_QUALIFIER,INDEX_NAME,TYPE:h,ORDINAL_POSITION:h,COLUMN_NAME,"
        + "ASC_OR_DESC,CARDINALITY:l,PAGES:l,FILTER_CONDITION", rows);
  }

  /**
   * These are the column specs shared by the imported, exported and cross-reference key results.
   */
  private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
      + "FKCOLUMN_NAME,KEY_SEQ:h,UPDATE_RULE:h,DELETE_RULE:h,FK_NAME,PK_NAME,DEFERRABILITY:h";

  /** Kintone tables have no foreign keys: the session gives none. */
  private ResultSet foreignKeys(String table, boolean exported) throws SQLException {
    try {
      // The session is still asked for the keys, so a failing lookup surfaces as a SQLException.
      int n = exported ? session.getExportedKeys(info.getCatalog(), info.getSchema(), table).length
          : session.getForeignKeys(info.getCatalog(), info.getSchema(), table).length;
      // If the session does return keys, this is an error rather than a listing. With zero keys
      // the result is empty. The catalog and schema arguments are not used.
      if (n > 0) {
        // This goes through toSQLException below, like any session failure.
        throw new CatalogException("Metadata", "Foreign keys cannot be listed.");
      }
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
    return empty(KEYS);
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return foreignKeys(table, false);
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return foreignKeys(table, true);
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
                                     String foreignSchema, String foreignTable) throws SQLException {
    // Only the foreign table is passed on. The parent arguments do not affect the result.
    return foreignKeys(foreignTable, false);
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    try {
      for (TypeInfo t : session.getTypeInfo(null, null, null, typeNullable)) {
        // The scales are checked for null before unboxing, because unboxing null would throw.
        // Non-null values are narrowed to short for the :h columns.
        rows.add(new Object[] { t.typeName, t.typeCode, t.precision, t.literalPrefix, t.literalSuffix, t.createParams,
            (short) t.nullable, t.caseSensitive, (short) t.searchable, t.unsigned, t.fixedPrecScale, t.autoIncrement,
            t.localTypeName, t.minimumScale == null ? null : (short) (int) t.minimumScale,
            t.maximumScale == null ? null : (short) (int) t.maximumScale, null, t.sqlDatetimeSub, t.numPrecRadix });
      }
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
    return result("TYPE_NAME,DATA_TYPE:i,PRECISION:i,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:h,CASE_SENSITIVE:b,"
        + "SEARCHABLE:h,UNSIGNED_ATTRIBUTE:b,FIXED_PREC_SCALE:b,AUTO_INCREMENT:b,LOCAL_TYPE_NAME,MINIMUM_SCALE:h,MAXIMUM_SCALE:h,"
        + "SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,NUM_PREC_RADIX:i", rows);
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    // There is always exactly one catalog, the one of the connection.
    rows.add(new Object[] { info.getCatalog() });
    return result("TABLE_CAT", rows);
  }

  @Override
  public ResultSet getSchemas() throws SQLException {
    // With null for both arguments, the single schema row is returned only if inCatalog accepts a
    // null schema pattern.
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inCatalog(catalog, schemaPattern)) {
      rows.add(new Object[] { info.getSchema(), info.getCatalog() });
    }
    return result("TABLE_SCHEM,TABLE_CATALOG", rows);
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    // These are the two values that getTables compares a requested type against.
    rows.add(new Object[] { "SYSTEM TABLE" });
    rows.add(new Object[] { "TABLE" });
    return result("TABLE_TYPE", rows);
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    return empty("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return empty("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE");
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return empty("SCOPE:h,COLUMN_NAME,DATA_TYPE:i,TYPE_NAME,COLUMN_SIZE:i,BUFFER_LENGTH:i,DECIMAL_DIGITS:h,PSEUDO_COLUMN:h");
  }

  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return empty("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE:i,REMARKS,BASE_TYPE:h");
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return empty("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return empty("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME");
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return empty("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE:i,ATTR_TYPE_NAME,ATTR_SIZE:i,DECIMAL_DIGITS:i,NUM_PREC_RADIX:i,"
        + "NULLABLE:i,REMARKS,ATTR_DEF,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,"
        + "SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:h");
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    return empty("NAME,MAX_LEN:i,DEFAULT_VALUE,DESCRIPTION");
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return empty("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE:h,SPECIFIC_NAME");
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return empty("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE:h,DATA_TYPE:i,TYPE_NAME,PRECISION:i,LENGTH:i,"
        + "SCALE:h,RADIX:h,NULLABLE:h,REMARKS,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE,SPECIFIC_NAME");
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return empty("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:i,COLUMN_SIZE:i,DECIMAL_DIGITS:i,NUM_PREC_RADIX:i,"
        + "COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH:i,IS_NULLABLE");
  }

  /** The word operators of KintoneDriverInfo.getSqlOperators (IN, NOT IN, LIKE, AND, OR). */
  @Override
  public String getSQLKeywords() {
    // Only operators that start with a letter are words. They are joined by commas with no leading
    // comma. Every operator must be non-empty, because charAt(0) throws on an empty string.
    StringBuilder words = new StringBuilder();
    for (String op : KintoneDriverInfo.getSqlOperators()) {
      if (Character.isLetter(op.charAt(0))) {
        words.append(words.length() == 0 ? "" : ",").append(op);
      }
    }
    return words.toString();
  }

  @Override public String getURL() { return null; }
  /**
   * The user name is the "User" connection property as given.
   */
  @Override public String getUserName() { return info.getProperty("User"); }
  @Override public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
  @Override public String getDatabaseProductName() { return KintoneDriverInfo.datasourceName; }
  @Override public String getDatabaseProductVersion() { return "1"; }
  @Override public int getDatabaseMajorVersion() { return 1; }
  @Override public int getDatabaseMinorVersion() { return 0; }
  @Override public String getDriverName() { return KintoneDriverInfo.getDriverInfo("Product"); }
  @Override public String getDriverVersion() { return KintoneDriverInfo.getDriverInfo("Version"); }
  /**
   * A new KintoneDriver is made on each call to read its version.
   */
  @Override public int getDriverMajorVersion() { return new KintoneDriver().getMajorVersion(); }
  @Override public int getDriverMinorVersion() { return new KintoneDriver().getMinorVersion(); }
  @Override public int getJDBCMajorVersion() { return 4; }
  @Override public int getJDBCMinorVersion() { return 2; }
  @Override public Connection getConnection() { return connection; }
  @Override public boolean allProceduresAreCallable() { return true; }
  @Override public boolean allTablesAreSelectable() { return true; }
  @Override public boolean nullsAreSortedHigh() { return false; }
  @Override public boolean nullsAreSortedLow() { return true; }
  @Override public boolean nullsAreSortedAtStart() { return false; }
  @Override public boolean nullsAreSortedAtEnd() { return false; }
  @Override public boolean usesLocalFiles() { return false; }
  @Override public boolean usesLocalFilePerTable() { return false; }
  @Override public boolean supportsMixedCaseIdentifiers() { return false; }
  @Override public boolean storesUpperCaseIdentifiers() { return false; }
  @Override public boolean storesLowerCaseIdentifiers() { return false; }
  @Override public boolean storesMixedCaseIdentifiers() { return true; }
  @Override public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
  @Override public boolean storesUpperCaseQuotedIdentifiers() { return false; }
  @Override public boolean storesLowerCaseQuotedIdentifiers() { return false; }
  @Override public boolean storesMixedCaseQuotedIdentifiers() { return true; }
  @Override public String getIdentifierQuoteString() { return "\""; }
  @Override public String getNumericFunctions() { return ""; }
  @Override public String getStringFunctions() { return ""; }
  @Override public String getSystemFunctions() { return ""; }
  @Override public String getTimeDateFunctions() { return ""; }
  @Override public String getSearchStringEscape() { return "\\"; }
  @Override public String getExtraNameCharacters() { return ""; }
  @Override public boolean supportsAlterTableWithAddColumn() { return false; }
  @Override public boolean supportsAlterTableWithDropColumn() { return false; }
  @Override public boolean supportsColumnAliasing() { return true; }
  @Override public boolean nullPlusNonNullIsNull() { return true; }
  @Override public boolean supportsConvert() { return false; }
  @Override public boolean supportsConvert(int fromType, int toType) { return false; }
  @Override public boolean supportsTableCorrelationNames() { return true; }
  @Override public boolean supportsDifferentTableCorrelationNames() { return false; }
  @Override public boolean supportsExpressionsInOrderBy() { return false; }
  @Override public boolean supportsOrderByUnrelated() { return false; }
  @Override public boolean supportsGroupBy() { return false; }
  @Override public boolean supportsGroupByUnrelated() { return false; }
  @Override public boolean supportsGroupByBeyondSelect() { return false; }
  @Override public boolean supportsLikeEscapeClause() { return false; }
  @Override public boolean supportsMultipleResultSets() { return false; }
  @Override public boolean supportsMultipleTransactions() { return false; }
  @Override public boolean supportsNonNullableColumns() { return true; }
  @Override public boolean supportsMinimumSQLGrammar() { return true; }
  @Override public boolean supportsCoreSQLGrammar() { return false; }
  @Override public boolean supportsExtendedSQLGrammar() { return false; }
  @Override public boolean supportsANSI92EntryLevelSQL() { return false; }
  @Override public boolean supportsANSI92IntermediateSQL() { return false; }
  @Override public boolean supportsANSI92FullSQL() { return false; }
  @Override public boolean supportsIntegrityEnhancementFacility() { return false; }
  @Override public boolean supportsOuterJoins() { return false; }
  @Override public boolean supportsFullOuterJoins() { return false; }
  @Override public boolean supportsLimitedOuterJoins() { return false; }
  @Override public String getSchemaTerm() { return "schema"; }
  @Override public String getProcedureTerm() { return "procedure"; }
  @Override public String getCatalogTerm() { return "catalog"; }
  @Override public boolean isCatalogAtStart() { return true; }
  @Override public String getCatalogSeparator() { return "."; }
  @Override public boolean supportsSchemasInDataManipulation() { return true; }
  @Override public boolean supportsSchemasInProcedureCalls() { return false; }
  @Override public boolean supportsSchemasInTableDefinitions() { return false; }
  @Override public boolean supportsSchemasInIndexDefinitions() { return false; }
  @Override public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
  @Override public boolean supportsCatalogsInDataManipulation() { return true; }
  @Override public boolean supportsCatalogsInProcedureCalls() { return false; }
  @Override public boolean supportsCatalogsInTableDefinitions() { return false; }
  @Override public boolean supportsCatalogsInIndexDefinitions() { return false; }
  @Override public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
  @Override public boolean supportsPositionedDelete() { return false; }
  @Override public boolean supportsPositionedUpdate() { return false; }
  @Override public boolean supportsSelectForUpdate() { return false; }
  @Override public boolean supportsStoredProcedures() { return true; }
  @Override public boolean supportsSubqueriesInComparisons() { return false; }
  @Override public boolean supportsSubqueriesInExists() { return false; }
  @Override public boolean supportsSubqueriesInIns() { return false; }
  @Override public boolean supportsSubqueriesInQuantifieds() { return false; }
  @Override public boolean supportsCorrelatedSubqueries() { return false; }
  @Override public boolean supportsUnion() { return false; }
  @Override public boolean supportsUnionAll() { return false; }
  @Override public boolean supportsOpenCursorsAcrossCommit() { return true; }
  @Override public boolean supportsOpenCursorsAcrossRollback() { return false; }
  @Override public boolean supportsOpenStatementsAcrossCommit() { return true; }
  @Override public boolean supportsOpenStatementsAcrossRollback() { return false; }
  /**
   * By JDBC convention, 0 in these limits means no limit or unknown.
   */
  @Override public int getMaxBinaryLiteralLength() { return 0; }
  @Override public int getMaxCharLiteralLength() { return 0; }
  @Override public int getMaxColumnNameLength() { return 0; }
  @Override public int getMaxColumnsInGroupBy() { return 0; }
  @Override public int getMaxColumnsInIndex() { return 0; }
  @Override public int getMaxColumnsInOrderBy() { return 0; }
  @Override public int getMaxColumnsInSelect() { return 0; }
  @Override public int getMaxColumnsInTable() { return 0; }
  @Override public int getMaxConnections() { return 0; }
  @Override public int getMaxCursorNameLength() { return 0; }
  @Override public int getMaxIndexLength() { return 0; }
  @Override public int getMaxSchemaNameLength() { return 0; }
  @Override public int getMaxProcedureNameLength() { return 0; }
  @Override public int getMaxCatalogNameLength() { return 0; }
  @Override public int getMaxRowSize() { return 0; }
  @Override public boolean doesMaxRowSizeIncludeBlobs() { return false; }
  @Override public int getMaxStatementLength() { return 0; }
  @Override public int getMaxStatements() { return 0; }
  @Override public int getMaxTableNameLength() { return 0; }
  /**
   * Only one table can appear in a SELECT.
   */
  @Override public int getMaxTablesInSelect() { return 1; }
  @Override public int getMaxUserNameLength() { return 0; }
  @Override public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
  @Override public boolean supportsTransactions() { return false; }
  @Override public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
  @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
  @Override public boolean supportsDataManipulationTransactionsOnly() { return false; }
  @Override public boolean dataDefinitionCausesTransactionCommit() { return false; }
  @Override public boolean dataDefinitionIgnoredInTransactions() { return false; }
  /**
   * Every result set type except TYPE_SCROLL_SENSITIVE is accepted.
   */
  @Override public boolean supportsResultSetType(int type) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
  /**
   * Only read-only concurrency is accepted, on any accepted type.
   */
  @Override public boolean supportsResultSetConcurrency(int type, int concurrency) { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
  @Override public boolean ownUpdatesAreVisible(int type) { return false; }
  @Override public boolean ownDeletesAreVisible(int type) { return false; }
  @Override public boolean ownInsertsAreVisible(int type) { return false; }
  @Override public boolean othersUpdatesAreVisible(int type) { return false; }
  @Override public boolean othersDeletesAreVisible(int type) { return false; }
  @Override public boolean othersInsertsAreVisible(int type) { return false; }
  @Override public boolean updatesAreDetected(int type) { return false; }
  @Override public boolean deletesAreDetected(int type) { return false; }
  @Override public boolean insertsAreDetected(int type) { return false; }
  @Override public boolean supportsBatchUpdates() { return true; }
  @Override public boolean supportsSavepoints() { return false; }
  @Override public boolean supportsNamedParameters() { return true; }
  @Override public boolean supportsMultipleOpenResults() { return false; }
  @Override public boolean supportsGetGeneratedKeys() { return true; }
  /**
   * Only HOLD_CURSORS_OVER_COMMIT is accepted, which matches the default reported below.
   */
  @Override public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  @Override public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  @Override public int getSQLStateType() { return sqlStateSQL; }
  @Override public boolean locatorsUpdateCopy() { return false; }
  @Override public boolean supportsStatementPooling() { return false; }
  @Override public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
  @Override public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
  @Override public boolean autoCommitFailureClosesAllResultSets() { return false; }
  @Override public boolean generatedKeyAlwaysReturned() { return false; }
  @Override public long getMaxLogicalLobSize() { return 0; }
  @Override public boolean supportsRefCursors() { return false; }
  @Override public boolean supportsSharding() { return false; }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // This unwraps only to interfaces or classes this object itself implements. It never unwraps
    // to the connection or the session.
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
