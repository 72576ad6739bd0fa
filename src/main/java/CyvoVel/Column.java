package CyvoVel;

import java.sql.JDBCType;
import java.util.Map;
import java.util.TreeMap;

/**
 * The metadata of one column: of a table, of a query result, or of a procedure parameter. The
 * extra attributes a script gives a column (other:xpath, other:urlname, other:jsontype, ...) are
 * kept by name and read through getAttribute.
 */
public class Column {
  private final String catalogName;
  private final String schemaName;
  private final String tableAlias;
  private final String label;
  private final String tableName;
  private final String columnName;
  private final int dataType;
  private final int columnSize;
  private final int precision;
  private final int scale;
  private final boolean key;
  private final boolean readOnly;
  private final boolean nullable;
  private final String dataTypeName;
  private final String description;
  /**
   * Names ignore case, so getAttribute("XPath") finds "xpath"; names that differ only in case
   * share one entry.
   */
  private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The argument list of RowNumberColumn and TypeInferenceFunction. ordinal, displaySize and the
   * flags unique, autoIncrement, caseSensitive and hidden are taken for that list; nothing reads them.
   * A null dataTypeName is the name of dataType; an empty label is the column name.
   */
  public Column(int ordinal, String catalogName, String schemaName, String tableAlias, String label,
                String tableName, String columnName, int dataType, int displaySize, int columnSize,
                int precision, int scale, boolean key, boolean unique, boolean autoIncrement,
                boolean readOnly, boolean nullable, boolean caseSensitive, boolean hidden,
                String dataTypeName, String description, Map<String, String> attributes) {
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.tableAlias = tableAlias;
    this.label = label;
    this.tableName = tableName;
    this.columnName = columnName;
    this.dataType = dataType;
    this.columnSize = columnSize;
    this.precision = precision;
    this.scale = scale;
    this.key = key;
    this.readOnly = readOnly;
    this.nullable = nullable;
    this.dataTypeName = dataTypeName;
    this.description = description;
    // A null map leaves no attributes; putAll copies the entries, so later changes to the caller's
    // map do not show here.
    if (attributes != null) {
      this.attributes.putAll(attributes);
    }
  }

  public String getColumnName() {
    return columnName;
  }

  /** The java.sql.Types code. */
  public int getDataType() {
    return dataType;
  }

  public String getDataTypeName() {
    if (dataTypeName != null) {
      return dataTypeName;
    }
    // JDBCType.valueOf throws IllegalArgumentException for a code that is not in java.sql.Types;
    // that gives "". Types.VARCHAR (12) gives "VARCHAR".
    try {
      return JDBCType.valueOf(dataType).getName();
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  public int getColumnSize() {
    return columnSize;
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  public String getLabel() {
    // A null or empty label falls back to the column name, which may itself be null.
    return (label == null || label.length() == 0) ? columnName : label;
  }

  public String getTableName() {
    return tableName;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isKey() {
    return key;
  }

  public boolean isNullable() {
    return nullable;
  }

  public String getDescription() {
    return description;
  }

  /** An extra attribute by name, ignoring case, or null. */
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  /** The java.sql.Types code (the same as getDataType). */
  public int getType() {
    return dataType;
  }

  /** The java.sql.Types code (the same as getDataType). */
  public int getSqlType() {
    return dataType;
  }

  /** An extra attribute by name (SystemDataType, ...), as getAttribute. */
  public String getProperty(String name) {
    return getAttribute(name);
  }
}
