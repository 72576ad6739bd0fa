package CyvoVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names and lookups the Kintone operations share: statement names, the tables and columns of a
 * site (the catalog's scripts for Apps and Comments, kintoneadoListTables and kintoneadoListColumns
 * for the apps), the JSON format of a column type, and request values taken from columns and
 * connection properties.
 */
public class StatementNames {
  /** The column facts of a kintoneadoListColumns row; its other values are the column's attributes. */
  private static final List<String> COLUMN_FACTS = List.of("columnname", "iskey", "isnullable", "datatypename",
      "isreadonly", "columnsize", "numericscale", "numericprecision", "description", "tablename");

  private StatementNames() {
  }

  /** The statement's name as SQL writes it (SELECT, INSERT, ...). */
  public static String getName(StatementType type) {
    // An empty string, not null, when there is no type, so the result can be concatenated safely.
    return type == null ? "" : type.name();
  }

  private static boolean isCatalogTable(String tableName) throws CatalogException {
    // A table counts as a catalog table when the Kintone catalog has a script named <table>.RSD.
    return KintoneScriptCatalog.forKintone().hasScript(tableName + ".RSD");
  }

  private static Map<String, Object> objectsOf(Object connection) {
    Map<String, Object> objects = new HashMap<String, Object>();
    // The connection goes under "connection", the same key getTableInfo reads it from in its own
    // context.
    objects.put("connection", connection);
    return objects;
  }

  /**
   * The table of that name: a table of the catalog's scripts, or an app or subtable table of the
   * site as kintoneadoListTables gives it (its row's values are the attributes: appid, spaceid,
   * IsGuestSpace, IsSubtable, Subtablecode, ParentTable, ...). A table not found is an error when
   * required, else null.
   */
  public static TableInfo getTableInfo(ExecutionContext context, String tableName, boolean required)
      throws CatalogException {
    // Script tables are checked first, so a script hides a site app of the same name.
    if (isCatalogTable(tableName)) {
      return new ScriptEngine(KintoneScriptCatalog.forKintone()).getTableInfo(tableName);
    }
    // A fresh context with an empty input record is filled by AppTableCollector, and its output
    // rows are scanned for the name.
    ExecutionContext tables = new ExecutionContext(objectsOf(context.getObject("connection")), new ParameterRecord());
    new AppTableCollector().processRequest(tables);
    for (ParameterRecord row : tables.getOutputs()) {
      // Names match ignoring case. The first matching row wins and keeps its own spelling.
      if (tableName.equalsIgnoreCase(row.get("TableName"))) {
        List<String> attributes = new ArrayList<String>();
        // Attributes form one flat list of alternating names and values, e.g. ["appid", "12",
        // "spaceid", "3", ...].
        for (String name : row.getIndexMap().keySet()) {
          attributes.add(name);
          attributes.add(row.get(name));
        }
        return new TableInfo("", "", row.get("TableName"), "TABLE", row.get("Description"), "", false, attributes);
      }
    }
    // A miss is reported only after every listed row was checked.
    if (required) {
      throw new NotFoundException("The table '" + tableName + "' was not found.");
    }
    return null;
  }

  /** The columns of the table: those of its script, or of its kintoneadoListColumns rows. */
  public static ColumnRegistry getColumnRegistry(ConnectionInfo connection, String tableName) throws CatalogException {
    if (isCatalogTable(tableName)) {
      // Script tables take their columns from the script, never from the site.
      return new ScriptEngine(KintoneScriptCatalog.forKintone()).getTableInfo(tableName).getColumns();
    }
    ParameterRecord input = new ParameterRecord();
    // The input names the one table whose columns are listed.
    input.set("TableName", tableName);
    ExecutionContext columns = new ExecutionContext(objectsOf(connection), input);
    new KintoneColumnMetadata().init(columns);
    ColumnRegistry registry = new ColumnRegistry();
    for (ParameterRecord row : columns.getOutputs()) {
      Map<String, String> attributes = new HashMap<String, String>();
      for (String name : row.getIndexMap().keySet()) {
        // Null values are dropped, so no attribute maps to null.
        if (!COLUMN_FACTS.contains(name) && row.get(name) != null) {
          attributes.put(name, row.get(name));
        }
      }
      // Ordinals follow row order from 1. Missing sizes default to 0, nullability to true, and key
      // and read-only to false.
      registry.add(new Column(registry.getColumnCount() + 1, "", "", "", "", tableName, row.get("ColumnName"),
          toSqlType(row.get("DataTypeName")), 0, PlatformUtils.parseInt(row.get("ColumnSize"), 0),
          PlatformUtils.parseInt(row.get("NumericPrecision"), 0), PlatformUtils.parseInt(row.get("NumericScale"), 0),
          PlatformUtils.parseBoolean(row.get("IsKey"), false), false, false, PlatformUtils.parseBoolean(row.get("IsReadOnly"), false),
          PlatformUtils.parseBoolean(row.get("IsNullable"), true), false, false, null, row.get("Description"), attributes));
    }
    return registry;
  }

  /** The java.sql.Types code of a column type name (string, integer, decimal, datetime, ...). */
  public static int toSqlType(String typeName) throws CatalogException {
    // Matching ignores case. Null becomes the empty name and fails like any unknown type.
    switch (typeName == null ? "" : typeName.toLowerCase()) {
      case "string": return Types.VARCHAR;
      case "integer": return Types.INTEGER;
      case "long": return Types.BIGINT;
      case "decimal": return Types.DECIMAL;
      case "double": return Types.DOUBLE;
      case "boolean": return Types.BOOLEAN;
      case "date": return Types.DATE;
      case "time": return Types.TIME;
      case "datetime": return Types.TIMESTAMP;
      default:
        // An unknown type is an error; it never falls back to VARCHAR.
        throw new CatalogException("DataType", "The column type '" + typeName + "' is not known.");
    }
  }

  /** The code of an SQL type in a type system: for ValueFormat.TYPE_SYSTEM, how JsonWriter writes it. */
  public static int toExternalType(int sqlType, int typeSystem) {
    // Any other type system is a caller error, not a catalog error.
    if (typeSystem != ValueFormat.TYPE_SYSTEM) {
      throw new IllegalArgumentException("Unknown type system " + typeSystem);
    }
    switch (sqlType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return ValueFormat.NUMBER;
      case Types.BOOLEAN: case Types.BIT:
        return ValueFormat.BOOLEAN;
      case Types.NULL:
        return ValueFormat.NULL;
      default:
        // Dates, times and every unlisted type are written as strings.
        return ValueFormat.STRING;
    }
  }

  public static int toExternalTypeByName(String typeName, int typeSystem) throws CatalogException {
    return toExternalType(toSqlType(typeName), typeSystem);
  }

  /** A value as sent for its SQL type: a boolean as true/false ("word" style) or 1/0; others as given. */
  public static String convertValue(String value, int sqlType, String style) {
    // Null values and non-boolean types pass through unchanged.
    if (value == null || (sqlType != Types.BOOLEAN && sqlType != Types.BIT)) {
      return value;
    }
    // Unparseable text counts as false, giving "false" with style "word" and "0" otherwise.
    boolean b = PlatformUtils.parseBoolean(value, false);
    return "word".equalsIgnoreCase(style) ? String.valueOf(b) : b ? "1" : "0";
  }

  /** For a column with an aggregate path (attribute attr), adds that path and the column's name to the request. */
  public static void applyAggregateSettings(Column column, ParameterRecord request, String attr, String xpathsName,
      String namesName) {
    String xpath = column.getAttribute(attr);
    // Path and name are added as a pair so that the nth path matches the nth name. Nothing is
    // added when there is no path.
    if (!PlatformUtils.isNullOrEmpty(xpath)) {
      request.add(xpathsName, xpath);
      request.add(namesName, column.getColumnName());
    }
  }

  /**
   * Maps the column's path (attribute attr, or def when it has none; nothing when both are empty)
   * to the column's name in the request's element map, so a response value there is read under it.
   */
  public static void applyColumnSetting(String attr, ParameterRecord request, Column column, String def) {
    // An empty path on the column falls back to def.
    String xpath = PlatformUtils.defaultIfEmpty(column.getAttribute(attr), def);
    if (!PlatformUtils.isNullOrEmpty(xpath)) {
      // Path and name are added together, so the nth path pairs with the nth name.
      request.add("elementmap:path#", xpath);
      request.add("elementmap:name#", column.getColumnName());
    }
  }

  /** Copies the connection properties every request reads (Timeout, CDataApp) into the request. */
  public static void applyCommonProperties(ParameterRecord request, ConnectionInfo connection) {
    for (String name : new String[] { "Timeout", "CDataApp" }) {
      // Only non-empty properties are copied; a missing one leaves the request as it is.
      if (!PlatformUtils.isNullOrEmpty(connection.getProperty(name))) {
        request.set(name, connection.getProperty(name));
      }
    }
  }

  /** Whether a table list asks for tables: no TableType input, or TABLE among its values. */
  public static boolean isTablesRequest(ExecutionContext context) {
    ParameterRecord input = context.getInputRecord();
    int count = input.getCount("TableType");
    for (int i = 0; i < count; i++) {
      // Values are trimmed and compared ignoring case, so " table " counts.
      if ("TABLE".equalsIgnoreCase(PlatformUtils.trim(input.getValueAt("TableType", i)))) {
        return true;
      }
    }
    // With no TableType input, tables are included. If values are present but none is TABLE, the
    // answer is false.
    return count == 0;
  }

  /** Hands the rows a batch wrote to the store that ran its SELECT. */
  public static void writeRecords(String table, LocalStore store, java.util.List<ParameterRecord> rows)
      throws CatalogException {
    // The rows go as given; the store does the writing.
    store.write(table, rows);
  }
}
