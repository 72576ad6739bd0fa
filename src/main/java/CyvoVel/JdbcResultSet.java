package CyvoVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Map;

/**
 * A JDBC result set over the rows of a session result (JdbcResultSetMetaData.getData()). The values are read as
 * the rows hold them and converted by the getter asked: numbers and dates to text through
 * ColumnTypeFactory, text to numbers, booleans and dates by parsing. The rows are read only;
 * a forward-only result set moves only with next.
 */
public class JdbcResultSet implements java.sql.ResultSet {
  /**
   * The VARCHAR target column that getString converts values to.
   */
  private static final Column TEXT = new Column(0, null, null, null, null, null, null, Types.VARCHAR, 0, 0, 0, 0,
      false, false, false, true, true, true, false, null, null, null);

  private final JdbcResultSetMetaData metadata;
  private final DataResultSet data;
  /**
   * Set by the creator of the result set; the type is forward-only until it is changed.
   */
  java.sql.Statement statement;
  int type = TYPE_FORWARD_ONLY;
  private boolean closed;
  private boolean wasNull;
  private int fetchSize;
  private SQLWarning warnings;

  public JdbcResultSet(JdbcResultSetMetaData metadata, JdbcConnection connection) throws SQLException {
    this.metadata = metadata;
    // The rows are taken from the metadata once.
    this.data = metadata.getData();
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new CatalogException("Closed", "The result set is closed.");
    }
  }

  private void checkScrollable() throws SQLException {
    checkOpen();
    // A forward-only result set refuses every cursor move other than next.
    if (type == TYPE_FORWARD_ONLY) {
      throw new CatalogException("ForwardOnly", "The result set is forward only.");
    }
  }

  private Object value(int column) throws SQLException {
    checkOpen();
    // Columns are counted from 1 here and from 0 in the row data.
    metadata.getColumn(column);
    try {
      Object v = data.getValue(column - 1);
      // Set on every read, so after a converting getter it reports the raw value's nullness.
      wasNull = v == null;
      return v;
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  private SQLException cannotConvert(Object v, String to) {
    return new CatalogException("Conversion", "The value '" + v + "' cannot be read as " + to + ".");
  }

  private Number number(int column) throws SQLException {
    Object v = value(column);
    // A null stays null; the primitive getters then give 0.
    if (v == null || v instanceof Number) {
      return (Number) v;
    }
    if (v instanceof Boolean) {
      // true gives 1 and false gives 0.
      return ((Boolean) v) ? 1 : 0;
    }
    try {
      // Text is trimmed and parsed: " 12.5 " gives 12.5 and "1e3" gives 1000; "abc" is a
      // conversion error.
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw cannotConvert(v, "a number");
    }
  }

  private java.util.Date date(int column, int sqlType) throws SQLException {
    Object v = value(column);
    if (v == null || v instanceof java.util.Date) {
      return (java.util.Date) v;
    }
    // Kept as the same instant.
    if (v instanceof OffsetDateTime) {
      return Timestamp.from(((OffsetDateTime) v).toInstant());
    }
    // Other values are parsed from their text for the asked SQL type; a result that is not a date
    // is an error.
    Object parsed = ResultSet.toValue(v.toString(), sqlType);
    if (parsed instanceof java.util.Date) {
      return (java.util.Date) parsed;
    }
    throw cannotConvert(v, "a date or time");
  }

  @Override
  public boolean next() throws SQLException {
    checkOpen();
    try {
      return data.next();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public void close() throws SQLException {
    // Set before closing the data, so a failed close is not tried again. The statement is told
    // only when the data closed without an exception.
    if (!closed) {
      closed = true;
      try {
        data.close();
      } catch (Exception e) {
        throw JdbcConnection.toSQLException(e);
      }
      if (statement instanceof JdbcStatement) {
        ((JdbcStatement) statement).resultClosed(this);
      }
    }
  }

  @Override
  public boolean wasNull() {
    return wasNull;
  }

  @Override
  public String getString(int column) throws SQLException {
    Object v = value(column);
    if (v == null || v instanceof String) {
      return (String) v;
    }
    // Bytes are decoded as UTF-8.
    if (v instanceof byte[]) {
      return new String((byte[]) v, StandardCharsets.UTF_8);
    }
    try {
      // Other values go through the converter from the column's type to TEXT; without one, their
      // own text is used.
      TypeConverter converter = ColumnTypeFactory.create(metadata.getColumn(column), TEXT);
      return String.valueOf(converter != null ? converter.convert(v) : v);
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public boolean getBoolean(int column) throws SQLException {
    Object v = value(column);
    if (v == null) {
      // SQL NULL reads as false.
      return false;
    }
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      // Compared through BigDecimal, so 0.0 is false and 0.5 is true.
      return new BigDecimal(v.toString()).signum() != 0;
    }
    String s = v.toString().trim();
    // Only true, false (any case), 1 and 0 are taken; "yes" is a conversion error.
    if (s.equalsIgnoreCase("true") || s.equals("1")) {
      return true;
    }
    if (s.equalsIgnoreCase("false") || s.equals("0")) {
      return false;
    }
    throw cannotConvert(v, "a boolean");
  }

  @Override
  public byte getByte(int column) throws SQLException {
    Number n = number(column);
    // Narrowing keeps the low bits: 300 gives 44.
    return n == null ? 0 : n.byteValue();
  }

  @Override
  public short getShort(int column) throws SQLException {
    Number n = number(column);
    return n == null ? 0 : n.shortValue();
  }

  @Override
  public int getInt(int column) throws SQLException {
    Number n = number(column);
    // A fraction is dropped: 12.9 gives 12.
    return n == null ? 0 : n.intValue();
  }

  @Override
  public long getLong(int column) throws SQLException {
    Number n = number(column);
    return n == null ? 0 : n.longValue();
  }

  @Override
  public float getFloat(int column) throws SQLException {
    Number n = number(column);
    return n == null ? 0 : n.floatValue();
  }

  @Override
  public double getDouble(int column) throws SQLException {
    Number n = number(column);
    return n == null ? 0 : n.doubleValue();
  }

  @Override
  public BigDecimal getBigDecimal(int column) throws SQLException {
    Number n = number(column);
    // Other numbers go through their text, so the Double 0.1 becomes 0.1, not its binary
    // expansion.
    return n == null ? null : n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
  }

  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(column);
    // HALF_UP: 2.345 at scale 2 gives 2.35.
    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
  }

  @Override
  public byte[] getBytes(int column) throws SQLException {
    Object v = value(column);
    // Values that are not bytes are turned into text and encoded as UTF-8.
    return v == null ? null : v instanceof byte[] ? (byte[]) v : getString(column).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public Date getDate(int column) throws SQLException {
    java.util.Date d = date(column, Types.DATE);
    // Other dates are copied into a java.sql.Date with the same milliseconds.
    return d == null ? null : d instanceof Date ? (Date) d : new Date(d.getTime());
  }

  @Override
  public Time getTime(int column) throws SQLException {
    java.util.Date d = date(column, Types.TIME);
    return d == null ? null : d instanceof Time ? (Time) d : new Time(d.getTime());
  }

  @Override
  public Timestamp getTimestamp(int column) throws SQLException {
    java.util.Date d = date(column, Types.TIMESTAMP);
    return d == null ? null : d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
  }

  private long inZone(java.util.Date d, int column, Calendar cal) throws SQLException {
    Object v = value(column);
    // Date and OffsetDateTime values already fix an instant, so the calendar changes nothing for
    // them.
    if (cal == null || v instanceof java.util.Date || v instanceof OffsetDateTime) {
      return d.getTime();
    }
    // Parsed text carries no zone: its local fields are placed in the calendar's zone. Example:
    // local 10:00 with a calendar at UTC+2 gives 08:00 UTC.
    return new Timestamp(d.getTime()).toLocalDateTime().atZone(cal.getTimeZone().toZoneId()).toInstant().toEpochMilli();
  }

  @Override
  public Date getDate(int column, Calendar cal) throws SQLException {
    Date d = getDate(column);
    return d == null ? null : new Date(inZone(d, column, cal));
  }

  @Override
  public Time getTime(int column, Calendar cal) throws SQLException {
    Time t = getTime(column);
    return t == null ? null : new Time(inZone(t, column, cal));
  }

  @Override
  public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
    Timestamp t = getTimestamp(column);
    if (t == null) {
      return null;
    }
    Timestamp r = new Timestamp(inZone(t, column, cal));
    // The nanoseconds are set again, as the milliseconds carry only part of them.
    r.setNanos(t.getNanos());
    return r;
  }

  @Override
  public InputStream getAsciiStream(int column) throws SQLException {
    String s = getString(column);
    // Characters outside ASCII become '?'.
    return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
  }

  @Override
  @Deprecated
  public InputStream getUnicodeStream(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("getUnicodeStream is not supported.");
  }

  @Override
  public InputStream getBinaryStream(int column) throws SQLException {
    byte[] b = getBytes(column);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  @Override
  public Reader getCharacterStream(int column) throws SQLException {
    String s = getString(column);
    return s == null ? null : new StringReader(s);
  }

  @Override
  public Object getObject(int column) throws SQLException {
    // The value as the row holds it, not converted.
    return value(column);
  }

  @Override
  public <T> T getObject(int column, Class<T> type) throws SQLException {
    Object v = value(column);
    // A null gives null for any type, before any conversion.
    if (v == null) {
      return null;
    }
    Object r;
    if (type == String.class) {
      r = getString(column);
    } else if (type == Integer.class) {
      // The getters read the value again and convert it themselves.
      r = getInt(column);
    } else if (type == Long.class) {
      r = getLong(column);
    } else if (type == Short.class) {
      r = getShort(column);
    } else if (type == Byte.class) {
      r = getByte(column);
    } else if (type == Double.class) {
      r = getDouble(column);
    } else if (type == Float.class) {
      r = getFloat(column);
    } else if (type == BigDecimal.class) {
      r = getBigDecimal(column);
    } else if (type == Boolean.class) {
      r = getBoolean(column);
    } else if (type == byte[].class) {
      r = getBytes(column);
    } else if (type == Date.class) {
      r = getDate(column);
    } else if (type == Time.class) {
      r = getTime(column);
    } else if (type == Timestamp.class) {
      r = getTimestamp(column);
    } else if (type == LocalDate.class) {
      // getDate is not null here, since a value that is not null is a date or a conversion error.
      r = getDate(column).toLocalDate();
    } else if (type == LocalTime.class) {
      r = getTime(column).toLocalTime();
    } else if (type == LocalDateTime.class) {
      r = getTimestamp(column).toLocalDateTime();
    } else if (type.isInstance(v)) {
      r = v;
    } else {
      throw cannotConvert(v, type.getName());
    }
    return type.cast(r);
  }

  @Override
  public Object getObject(int column, Map<String, Class<?>> map) throws SQLException {
    // The type map is not used.
    return getObject(column);
  }

  @Override
  public String getNString(int column) throws SQLException {
    return getString(column);
  }

  @Override
  public Reader getNCharacterStream(int column) throws SQLException {
    return getCharacterStream(column);
  }

  @Override
  public Ref getRef(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("REF values are not supported.");
  }

  @Override
  public Blob getBlob(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("BLOB values are not supported.");
  }

  @Override
  public Clob getClob(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB values are not supported.");
  }

  @Override
  public NClob getNClob(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("NCLOB values are not supported.");
  }

  @Override
  public Array getArray(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY values are not supported.");
  }

  @Override
  public java.net.URL getURL(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("URL values are not supported.");
  }

  @Override
  public RowId getRowId(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("ROWID values are not supported.");
  }

  @Override
  public SQLXML getSQLXML(int column) throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML values are not supported.");
  }

  // By label: the column found by findColumn.

  @Override public String getString(String label) throws SQLException { return getString(findColumn(label)); }
  /**
   * Each call searches the columns again through findColumn.
   */
  @Override public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  @Override public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
  @Override public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  @Override public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
  @Override public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  @Override public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
  @Override public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  @Override @Deprecated public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
  @Override public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
  @Override public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
  @Override public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
  @Override public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  @Override public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
  @Override public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
  @Override public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
  @Override public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
  @Override public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
  @Override @Deprecated public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
  @Override public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
  @Override public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
  @Override public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
  @Override public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
  @Override public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label), map); }
  @Override public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
  @Override public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }
  @Override public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
  @Override public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
  @Override public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
  @Override public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
  @Override public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
  @Override public java.net.URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
  @Override public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
  @Override public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }

  /** The first column whose label, else whose name, is {@code label} ignoring case. */
  @Override
  public int findColumn(String label) throws SQLException {
    checkOpen();
    int n = metadata.getColumnCount();
    // Labels are searched first over all columns, so a label match on column 3 goes before a name
    // match on column 1.
    for (int i = 1; i <= n; i++) {
      if (metadata.getColumnLabel(i).equalsIgnoreCase(label)) {
        return i;
      }
    }
    for (int i = 1; i <= n; i++) {
      if (metadata.getColumnName(i).equalsIgnoreCase(label)) {
        return i;
      }
    }
    // Thrown when neither a label nor a name matches.
    throw new CatalogException("Column", "The result has no column named " + label + ".");
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    return metadata;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    return warnings;
  }

  @Override
  public void clearWarnings() {
    warnings = null;
  }

  @Override
  public String getCursorName() throws SQLException {
    throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
  }

  private int rowCount() throws SQLException {
    try {
      return data.getRowCount();
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  private boolean moveTo(int row) throws SQLException {
    try {
      return data.absolute(row);
    } catch (Exception e) {
      throw JdbcConnection.toSQLException(e);
    }
  }

  @Override
  public boolean isBeforeFirst() throws SQLException {
    checkOpen();
    // Rows count from 0 in the data and -1 is before the first. With no rows this and the three
    // checks below are false.
    return data.getCurrentRow() < 0 && rowCount() > 0;
  }

  @Override
  public boolean isAfterLast() throws SQLException {
    checkOpen();
    return data.getCurrentRow() >= rowCount() && rowCount() > 0;
  }

  @Override
  public boolean isFirst() throws SQLException {
    checkOpen();
    return data.getCurrentRow() == 0 && rowCount() > 0;
  }

  @Override
  public boolean isLast() throws SQLException {
    checkOpen();
    return data.getCurrentRow() == rowCount() - 1 && rowCount() > 0;
  }

  @Override
  public void beforeFirst() throws SQLException {
    checkScrollable();
    // -1 is the position before the first row.
    moveTo(-1);
  }

  @Override
  public void afterLast() throws SQLException {
    checkScrollable();
    // The index equal to the row count is the position after the last row.
    moveTo(rowCount());
  }

  @Override
  public boolean first() throws SQLException {
    checkScrollable();
    return moveTo(0);
  }

  @Override
  public boolean last() throws SQLException {
    checkScrollable();
    return moveTo(rowCount() - 1);
  }

  /** The current row, from 1; 0 when not on a row. */
  @Override
  public int getRow() throws SQLException {
    checkOpen();
    int r = data.getCurrentRow();
    // Before the first or after the last row gives 0.
    return r >= 0 && r < rowCount() ? r + 1 : 0;
  }

  @Override
  public boolean absolute(int row) throws SQLException {
    checkScrollable();
    // Rows from 1 go to index row - 1, negative rows count from the end. Example with 10 rows:
    // absolute(3) goes to index 2, absolute(-2) to index 8, absolute(0) to before the first.
    return moveTo(row >= 0 ? row - 1 : rowCount() + row);
  }

  @Override
  public boolean relative(int rows) throws SQLException {
    checkScrollable();
    // Counted from the current row, which may be -1.
    return moveTo(data.getCurrentRow() + rows);
  }

  @Override
  public boolean previous() throws SQLException {
    checkScrollable();
    return moveTo(data.getCurrentRow() - 1);
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    // Only FETCH_FORWARD is taken on a forward-only result set; on a scrollable one other
    // directions are taken and not kept.
    if (direction != FETCH_FORWARD) {
      checkScrollable();
    }
  }

  @Override
  public int getFetchDirection() {
    return FETCH_FORWARD;
  }

  @Override
  public void setFetchSize(int rows) {
    // Stored and returned only; reading is not changed by it.
    fetchSize = rows;
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public int getConcurrency() {
    return CONCUR_READ_ONLY;
  }

  @Override
  public int getHoldability() {
    return HOLD_CURSORS_OVER_COMMIT;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public java.sql.Statement getStatement() {
    return statement;
  }

  @Override
  public boolean rowUpdated() {
    // Rows are never changed here, so these three are always false.
    return false;
  }

  @Override
  public boolean rowInserted() {
    return false;
  }

  @Override
  public boolean rowDeleted() {
    return false;
  }

  @Override
  public void refreshRow() throws SQLException {
    // Read only: refreshRow and moveToCurrentRow throw as the updaters do.
    throw readOnly();
  }

  @Override
  public void moveToCurrentRow() throws SQLException {
    throw readOnly();
  }

  private SQLException readOnly() {
    return new SQLFeatureNotSupportedException("The result set is read only; change rows with INSERT, UPDATE or DELETE.");
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new CatalogException("Unwrap", "Not a wrapper for " + iface.getName() + ".");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }

  /**
   * Every updater throws, whatever its column or value.
   */
  @Override public void updateNull(int a0) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(int a0, boolean a1) throws SQLException { throw readOnly(); }
  @Override public void updateByte(int a0, byte a1) throws SQLException { throw readOnly(); }
  @Override public void updateShort(int a0, short a1) throws SQLException { throw readOnly(); }
  @Override public void updateInt(int a0, int a1) throws SQLException { throw readOnly(); }
  @Override public void updateLong(int a0, long a1) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(int a0, float a1) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(int a0, double a1) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { throw readOnly(); }
  @Override public void updateString(int a0, String a1) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(int a0, byte[] a1) throws SQLException { throw readOnly(); }
  @Override public void updateDate(int a0, java.sql.Date a1) throws SQLException { throw readOnly(); }
  @Override public void updateTime(int a0, java.sql.Time a1) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int a0, Object a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int a0, Object a1) throws SQLException { throw readOnly(); }
  @Override public void updateNull(String a0) throws SQLException { throw readOnly(); }
  @Override public void updateBoolean(String a0, boolean a1) throws SQLException { throw readOnly(); }
  @Override public void updateByte(String a0, byte a1) throws SQLException { throw readOnly(); }
  @Override public void updateShort(String a0, short a1) throws SQLException { throw readOnly(); }
  @Override public void updateInt(String a0, int a1) throws SQLException { throw readOnly(); }
  @Override public void updateLong(String a0, long a1) throws SQLException { throw readOnly(); }
  @Override public void updateFloat(String a0, float a1) throws SQLException { throw readOnly(); }
  @Override public void updateDouble(String a0, double a1) throws SQLException { throw readOnly(); }
  @Override public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw readOnly(); }
  @Override public void updateString(String a0, String a1) throws SQLException { throw readOnly(); }
  @Override public void updateBytes(String a0, byte[] a1) throws SQLException { throw readOnly(); }
  @Override public void updateDate(String a0, java.sql.Date a1) throws SQLException { throw readOnly(); }
  @Override public void updateTime(String a0, java.sql.Time a1) throws SQLException { throw readOnly(); }
  @Override public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String a0, Object a1, int a2) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String a0, Object a1) throws SQLException { throw readOnly(); }
  @Override public void insertRow() throws SQLException { throw readOnly(); }
  @Override public void updateRow() throws SQLException { throw readOnly(); }
  @Override public void deleteRow() throws SQLException { throw readOnly(); }
  @Override public void cancelRowUpdates() throws SQLException { throw readOnly(); }
  @Override public void moveToInsertRow() throws SQLException { throw readOnly(); }
  @Override public void updateRef(int a0, java.sql.Ref a1) throws SQLException { throw readOnly(); }
  @Override public void updateRef(String a0, java.sql.Ref a1) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int a0, java.sql.Blob a1) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String a0, java.sql.Blob a1) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int a0, java.sql.Clob a1) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String a0, java.sql.Clob a1) throws SQLException { throw readOnly(); }
  @Override public void updateArray(int a0, java.sql.Array a1) throws SQLException { throw readOnly(); }
  @Override public void updateArray(String a0, java.sql.Array a1) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(int a0, java.sql.RowId a1) throws SQLException { throw readOnly(); }
  @Override public void updateRowId(String a0, java.sql.RowId a1) throws SQLException { throw readOnly(); }
  @Override public void updateNString(int a0, String a1) throws SQLException { throw readOnly(); }
  @Override public void updateNString(String a0, String a1) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int a0, java.sql.NClob a1) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String a0, java.sql.NClob a1) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw readOnly(); }
  @Override public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { throw readOnly(); }
  @Override public void updateClob(int a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateClob(String a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(int a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateNClob(String a0, java.io.Reader a1) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int a0, Object a1, java.sql.SQLType a2, int a3) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String a0, Object a1, java.sql.SQLType a2, int a3) throws SQLException { throw readOnly(); }
  @Override public void updateObject(int a0, Object a1, java.sql.SQLType a2) throws SQLException { throw readOnly(); }
  @Override public void updateObject(String a0, Object a1, java.sql.SQLType a2) throws SQLException { throw readOnly(); }
}
