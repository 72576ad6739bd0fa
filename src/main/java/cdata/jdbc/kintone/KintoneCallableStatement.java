package cdata.jdbc.kintone;

import CyvoVel.CatalogException;
import CyvoVel.SqlParser;
import CyvoVel.JdbcResultSet;
import CyvoVel.JdbcStatement;
import CyvoVel.JdbcResultSetMetaData;
import CyvoVel.JdbcConnection;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A procedure call ({call Name(?, ...)}, EXEC Name ...) that runs the procedure's script and gives
 * its rows as a KintoneSPResultSet. Values set by position go to the call's {@code ?} marks; values
 * set by name go to the procedure's inputs of those names. The procedures give their outputs as
 * rows, not as OUT parameters.
 */
public class KintoneCallableStatement extends KintonePreparedStatement implements CallableStatement {
  /**
   * LinkedHashMap keeps names in the order first set. namedCall writes the '?' marks in that order
   * and runCall passes the values in the same order. Setting a name again replaces its value but
   * keeps its place.
   */
  private final Map<String, Object> named = new LinkedHashMap<String, Object>();

  KintoneCallableStatement(JdbcConnection conn, String sql, int resultSetType, int concurrency, int maxRows) throws SQLException {
    super(conn, sql, JdbcStatement.CALLABLE, resultSetType, concurrency, maxRows);
  }

  @Override
  protected JdbcResultSet newResultSet(JdbcResultSetMetaData metadata) throws SQLException {
    // Rows of a call come as a KintoneSPResultSet.
    return new KintoneSPResultSet(metadata, connection);
  }

  private void setNamed(String name, Object value) throws SQLException {
    // The check comes before the put, so a failing check leaves the values as they were.
    checkOpen();
    named.put(name, value);
  }

  @Override
  public void clearParameters() throws SQLException {
    super.clearParameters();
    // Named values are dropped too, so the next call uses positional values unless names are set
    // again.
    named.clear();
  }

  /** The call as EXEC of the procedure with one {@code ?} per input set by name. */
  private String namedCall() throws SQLException {
    // Only the procedure name is taken from the SQL; its own marks and arguments are dropped.
    // Closing brackets are doubled so the name stays one bracketed identifier: a]b becomes [a]]b].
    StringBuilder text = new StringBuilder("EXEC [").append(SqlParser.parse(sql).getStatement().getTableName().replace("]", "]]")).append("]");
    String sep = " ";
    for (String name : named.keySet()) {
      // Inputs A and B give "EXEC [Proc] [A] = ?, [B] = ?".
      text.append(sep).append("[").append(name.replace("]", "]]")).append("] = ?");
      sep = ", ";
    }
    return text.toString();
  }

  private boolean runCall() throws SQLException {
    // Positional values are sent only while no value is set by name. Once any name is set, values
    // set by position are not passed.
    if (named.isEmpty()) {
      return run(sql, values());
    }
    // values() and keySet() of one map iterate in the same order, so each value meets its own
    // mark.
    List<Object> args = new ArrayList<Object>(named.values());
    // namedCall parses the SQL again on each execution.
    return run(namedCall(), args.toArray());
  }

  @Override
  public boolean execute() throws SQLException {
    return runCall();
  }

  @Override
  public java.sql.ResultSet executeQuery() throws SQLException {
    // A call that gives no result set fails here instead of returning null.
    if (!runCall()) {
      throw new CatalogException("Statement", "The call did not give a result set.");
    }
    return getResultSet();
  }

  @Override
  public int executeUpdate() throws SQLException {
    if (runCall()) {
      throw new CatalogException("Statement", "The call gave a result set; run it with executeQuery.");
    }
    // An update count below zero, such as the -1 for none, is given as 0.
    return Math.max(0, getUpdateCount());
  }

  /**
   * Returns rather than throws, so each getter can write "throw noOutParameters()" and compile for
   * any return type.
   */
  private static SQLException noOutParameters() {
    return new SQLFeatureNotSupportedException("The procedures give their outputs as a result set, not as OUT parameters.");
  }

  /**
   * Every OUT registration and every getter, by index or by name, fails the same way.
   */
  @Override public void registerOutParameter(int a, int b) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(int a, int b, int c) throws SQLException { throw noOutParameters(); }
  @Override public boolean wasNull() throws SQLException { throw noOutParameters(); }
  @Override public String getString(int a) throws SQLException { throw noOutParameters(); }
  @Override public boolean getBoolean(int a) throws SQLException { throw noOutParameters(); }
  @Override public byte getByte(int a) throws SQLException { throw noOutParameters(); }
  @Override public short getShort(int a) throws SQLException { throw noOutParameters(); }
  @Override public int getInt(int a) throws SQLException { throw noOutParameters(); }
  @Override public long getLong(int a) throws SQLException { throw noOutParameters(); }
  @Override public float getFloat(int a) throws SQLException { throw noOutParameters(); }
  @Override public double getDouble(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.math.BigDecimal getBigDecimal(int a, int b) throws SQLException { throw noOutParameters(); }
  @Override public byte[] getBytes(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Date getDate(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Time getTime(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Timestamp getTimestamp(int a) throws SQLException { throw noOutParameters(); }
  @Override public Object getObject(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.math.BigDecimal getBigDecimal(int a) throws SQLException { throw noOutParameters(); }
  @Override public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Ref getRef(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Blob getBlob(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Clob getClob(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Array getArray(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Date getDate(int a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Time getTime(int a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Timestamp getTimestamp(int a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(int a, int b, String c) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, int b) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, int b, int c) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, int b, String c) throws SQLException { throw noOutParameters(); }
  @Override public java.net.URL getURL(int a) throws SQLException { throw noOutParameters(); }
  /**
   * A URL is passed as its text; null stays null.
   */
  @Override public void setURL(String a, java.net.URL b) throws SQLException { setNamed(a, b == null ? null : b.toString()); }
  /**
   * The SQL type is not used; the input is passed as null.
   */
  @Override public void setNull(String a, int b) throws SQLException { setNamed(a, null); }
  @Override public void setBoolean(String a, boolean b) throws SQLException { setNamed(a, b); }
  @Override public void setByte(String a, byte b) throws SQLException { setNamed(a, b); }
  @Override public void setShort(String a, short b) throws SQLException { setNamed(a, b); }
  @Override public void setInt(String a, int b) throws SQLException { setNamed(a, b); }
  @Override public void setLong(String a, long b) throws SQLException { setNamed(a, b); }
  @Override public void setFloat(String a, float b) throws SQLException { setNamed(a, b); }
  @Override public void setDouble(String a, double b) throws SQLException { setNamed(a, b); }
  @Override public void setBigDecimal(String a, java.math.BigDecimal b) throws SQLException { setNamed(a, b); }
  @Override public void setString(String a, String b) throws SQLException { setNamed(a, b); }
  @Override public void setBytes(String a, byte[] b) throws SQLException { setNamed(a, b); }
  @Override public void setDate(String a, java.sql.Date b) throws SQLException { setNamed(a, b); }
  @Override public void setTime(String a, java.sql.Time b) throws SQLException { setNamed(a, b); }
  @Override public void setTimestamp(String a, java.sql.Timestamp b) throws SQLException { setNamed(a, b); }
  /**
   * The length argument is not used.
   */
  @Override public void setAsciiStream(String a, java.io.InputStream b, int c) throws SQLException { setNamed(a, ascii(b)); }
  @Override public void setBinaryStream(String a, java.io.InputStream b, int c) throws SQLException { setNamed(a, read(b)); }
  /**
   * The target SQL type and scale are not used; the object is passed as it is.
   */
  @Override public void setObject(String a, Object b, int c, int d) throws SQLException { setNamed(a, b); }
  @Override public void setObject(String a, Object b, int c) throws SQLException { setNamed(a, b); }
  @Override public void setObject(String a, Object b) throws SQLException { setNamed(a, b); }
  @Override public void setCharacterStream(String a, java.io.Reader b, int c) throws SQLException { setNamed(a, read(b)); }
  /**
   * The Calendar is not used; the value is passed as it is.
   */
  @Override public void setDate(String a, java.sql.Date b, java.util.Calendar c) throws SQLException { setNamed(a, b); }
  @Override public void setTime(String a, java.sql.Time b, java.util.Calendar c) throws SQLException { setNamed(a, b); }
  @Override public void setTimestamp(String a, java.sql.Timestamp b, java.util.Calendar c) throws SQLException { setNamed(a, b); }
  @Override public void setNull(String a, int b, String c) throws SQLException { setNamed(a, null); }
  @Override public String getString(String a) throws SQLException { throw noOutParameters(); }
  @Override public boolean getBoolean(String a) throws SQLException { throw noOutParameters(); }
  @Override public byte getByte(String a) throws SQLException { throw noOutParameters(); }
  @Override public short getShort(String a) throws SQLException { throw noOutParameters(); }
  @Override public int getInt(String a) throws SQLException { throw noOutParameters(); }
  @Override public long getLong(String a) throws SQLException { throw noOutParameters(); }
  @Override public float getFloat(String a) throws SQLException { throw noOutParameters(); }
  @Override public double getDouble(String a) throws SQLException { throw noOutParameters(); }
  @Override public byte[] getBytes(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Date getDate(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Time getTime(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Timestamp getTimestamp(String a) throws SQLException { throw noOutParameters(); }
  @Override public Object getObject(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.math.BigDecimal getBigDecimal(String a) throws SQLException { throw noOutParameters(); }
  @Override public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Ref getRef(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Blob getBlob(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Clob getClob(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Array getArray(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Date getDate(String a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Time getTime(String a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.Timestamp getTimestamp(String a, java.util.Calendar b) throws SQLException { throw noOutParameters(); }
  @Override public java.net.URL getURL(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.RowId getRowId(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.RowId getRowId(String a) throws SQLException { throw noOutParameters(); }
  /**
   * RowId, SQLXML and NClob, Blob and Clob objects are refused. Their Reader and InputStream forms
   * are accepted and read.
   */
  @Override public void setRowId(String a, java.sql.RowId b) throws SQLException { throw new SQLFeatureNotSupportedException("RowId values are not supported."); }
  @Override public void setNString(String a, String b) throws SQLException { setNamed(a, b); }
  @Override public void setNCharacterStream(String a, java.io.Reader b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public void setNClob(String a, java.sql.NClob b) throws SQLException { throw new SQLFeatureNotSupportedException("NClob values are not supported."); }
  @Override public void setClob(String a, java.io.Reader b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public void setBlob(String a, java.io.InputStream b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public void setNClob(String a, java.io.Reader b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public java.sql.NClob getNClob(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.NClob getNClob(String a) throws SQLException { throw noOutParameters(); }
  @Override public void setSQLXML(String a, java.sql.SQLXML b) throws SQLException { throw new SQLFeatureNotSupportedException("SQLXML values are not supported."); }
  @Override public java.sql.SQLXML getSQLXML(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.sql.SQLXML getSQLXML(String a) throws SQLException { throw noOutParameters(); }
  @Override public String getNString(int a) throws SQLException { throw noOutParameters(); }
  @Override public String getNString(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.io.Reader getNCharacterStream(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.io.Reader getNCharacterStream(String a) throws SQLException { throw noOutParameters(); }
  @Override public java.io.Reader getCharacterStream(int a) throws SQLException { throw noOutParameters(); }
  @Override public java.io.Reader getCharacterStream(String a) throws SQLException { throw noOutParameters(); }
  @Override public void setBlob(String a, java.sql.Blob b) throws SQLException { throw new SQLFeatureNotSupportedException("Blob values are not supported."); }
  @Override public void setClob(String a, java.sql.Clob b) throws SQLException { throw new SQLFeatureNotSupportedException("Clob values are not supported."); }
  @Override public void setAsciiStream(String a, java.io.InputStream b, long c) throws SQLException { setNamed(a, ascii(b)); }
  @Override public void setBinaryStream(String a, java.io.InputStream b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public void setCharacterStream(String a, java.io.Reader b, long c) throws SQLException { setNamed(a, read(b)); }
  @Override public void setAsciiStream(String a, java.io.InputStream b) throws SQLException { setNamed(a, ascii(b)); }
  @Override public void setBinaryStream(String a, java.io.InputStream b) throws SQLException { setNamed(a, read(b)); }
  @Override public void setCharacterStream(String a, java.io.Reader b) throws SQLException { setNamed(a, read(b)); }
  @Override public void setNCharacterStream(String a, java.io.Reader b) throws SQLException { setNamed(a, read(b)); }
  @Override public void setClob(String a, java.io.Reader b) throws SQLException { setNamed(a, read(b)); }
  @Override public void setBlob(String a, java.io.InputStream b) throws SQLException { setNamed(a, read(b)); }
  @Override public void setNClob(String a, java.io.Reader b) throws SQLException { setNamed(a, read(b)); }
  @Override public <T> T getObject(int a, Class<T> b) throws SQLException { throw noOutParameters(); }
  @Override public <T> T getObject(String a, Class<T> b) throws SQLException { throw noOutParameters(); }
  /**
   * The SQLType is not used; the object is passed as it is.
   */
  @Override public void setObject(String a, Object b, java.sql.SQLType c, int d) throws SQLException { setNamed(a, b); }
  @Override public void setObject(String a, Object b, java.sql.SQLType c) throws SQLException { setNamed(a, b); }
  @Override public void registerOutParameter(int a, java.sql.SQLType b) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(int a, java.sql.SQLType b, int c) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(int a, java.sql.SQLType b, String c) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, java.sql.SQLType b) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, java.sql.SQLType b, int c) throws SQLException { throw noOutParameters(); }
  @Override public void registerOutParameter(String a, java.sql.SQLType b, String c) throws SQLException { throw noOutParameters(); }
}
