package CyvoVel;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a JDBC result: the columns of the rows it reads, and those rows.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {
  private final DataResultSet data;
  private final Column[] columns;
  private final DataTypeProvider types;

  public JdbcResultSetMetaData(DataResultSet data, DataTypeProvider types) throws SQLException {
    this.data = data;
    this.types = types;
    try {
      // Columns are read once here, and every per-column call answers from this array; any failure
      // while reading them becomes an SQLException.
      this.columns = data.getColumns();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  /** The rows this metadata describes. */
  public DataResultSet getData() {
    return data;
  }

  public Column getColumn(int column) throws SQLException {
    // Columns are numbered from 1, as in JDBC, so column n is columns[n - 1]; 0 or past the count
    // throws rather than indexing out of range.
    if (column < 1 || column > columns.length) {
      throw new CatalogException("Column", "There is no column " + column + "; the result has " + columns.length + ".");
    }
    return columns[column - 1];
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public boolean isAutoIncrement(int column) {
    return false;
  }

  @Override
  public boolean isCaseSensitive(int column) throws SQLException {
    // Any type code javaClass does not list falls back to String, so those columns also count as
    // case sensitive.
    return getColumnClassName(column).equals(String.class.getName());
  }

  @Override
  public boolean isSearchable(int column) {
    return true;
  }

  @Override
  public boolean isCurrency(int column) {
    return false;
  }

  @Override
  public int isNullable(int column) throws SQLException {
    return getColumn(column).isNullable() ? columnNullable : columnNoNulls;
  }

  @Override
  public boolean isSigned(int column) throws SQLException {
    // BigDecimal counts as signed too, while Boolean, byte[] and String columns are not.
    return Number.class.isAssignableFrom(javaClass(getColumn(column).getDataType()));
  }

  @Override
  public int getColumnDisplaySize(int column) throws SQLException {
    return getColumn(column).getColumnSize();
  }

  @Override
  public String getColumnLabel(int column) throws SQLException {
    return getColumn(column).getLabel();
  }

  @Override
  public String getColumnName(int column) throws SQLException {
    return getColumn(column).getColumnName();
  }

  @Override
  public String getSchemaName(int column) throws SQLException {
    String s = getColumn(column).getSchemaName();
    // A missing name is returned as "" rather than null; the table and catalog names below do the
    // same.
    return s == null ? "" : s;
  }

  @Override
  public int getPrecision(int column) throws SQLException {
    return getColumn(column).getPrecision();
  }

  @Override
  public int getScale(int column) throws SQLException {
    return getColumn(column).getScale();
  }

  @Override
  public String getTableName(int column) throws SQLException {
    String s = getColumn(column).getTableName();
    return s == null ? "" : s;
  }

  @Override
  public String getCatalogName(int column) throws SQLException {
    String s = getColumn(column).getCatalogName();
    return s == null ? "" : s;
  }

  @Override
  public int getColumnType(int column) throws SQLException {
    return getColumn(column).getDataType();
  }

  /** The source's native type name where the type provider gives one, else the JDBC type's name. */
  @Override
  public String getColumnTypeName(int column) throws SQLException {
    Column c = getColumn(column);
    // A null provider, or a null native name, falls back to the JDBC type name.
    String name = types == null ? null : types.getNativeTypeName(c);
    return name != null ? name : c.getDataTypeName();
  }

  @Override
  public boolean isReadOnly(int column) throws SQLException {
    return getColumn(column).isReadOnly();
  }

  @Override
  public boolean isWritable(int column) throws SQLException {
    return !isReadOnly(column);
  }

  @Override
  public boolean isDefinitelyWritable(int column) {
    return false;
  }

  @Override
  public String getColumnClassName(int column) throws SQLException {
    return javaClass(getColumn(column).getDataType()).getName();
  }

  /** The Java class that getObject gives for a java.sql.Types code. */
  static Class<?> javaClass(int type) {
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN:
        return Boolean.class;
      case Types.TINYINT:
      // TINYINT and SMALLINT values are given as Integer, not Byte or Short.
      case Types.SMALLINT:
      case Types.INTEGER:
        return Integer.class;
      case Types.BIGINT:
        return Long.class;
      case Types.REAL:
        return Float.class;
      // FLOAT gives Double, not Float; only REAL gives Float.
      case Types.FLOAT:
      case Types.DOUBLE:
        return Double.class;
      case Types.NUMERIC:
      case Types.DECIMAL:
        return BigDecimal.class;
      case Types.DATE:
        return java.sql.Date.class;
      case Types.TIME:
        return java.sql.Time.class;
      case Types.TIMESTAMP:
        return java.sql.Timestamp.class;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return byte[].class;
      // This covers character types and every code not listed above.
      default:
        return String.class;
    }
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwraps only to a type this object itself is; there is no inner object to hand out.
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
