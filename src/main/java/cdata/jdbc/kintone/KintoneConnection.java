package cdata.jdbc.kintone;

import CyvoVel.AbstractDataTypeProvider;
import CyvoVel.ConnectionInfo;
import CyvoVel.DataTypeProvider;
import CyvoVel.KintoneSession;
import CyvoVel.JdbcStatement;
import CyvoVel.JdbcConnection;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/**
 * A connection to a Kintone site, over a KintoneSession.
 */
public class KintoneConnection extends JdbcConnection {

  /**
   * The properties are wrapped once, and the one type provider made here is shared by the
   * connection and its session.
   */
  KintoneConnection(Map<String, String> properties) throws SQLException {
    this(new ConnectionInfo(properties), new AbstractDataTypeProvider() {
    });
  }

  /**
   * This constructor exists so that super and the new KintoneSession get the same ConnectionInfo
   * and DataTypeProvider instances, which cannot be held in locals before a super call.
   */
  private KintoneConnection(ConnectionInfo info, DataTypeProvider types) throws SQLException {
    super(info, types, new KintoneSession(info, types));
  }

  @Override
  protected java.sql.Statement newStatement(int resultSetType, int concurrency, int maxRows) throws SQLException {
    return new KintoneStatement(this, resultSetType, concurrency, maxRows);
  }

  @Override
  protected PreparedStatement newPreparedStatement(String sql, int resultSetType, int concurrency, int maxRows) throws SQLException {
    // Statements from prepareStatement are built as JdbcStatement.PREPARED.
    return new KintonePreparedStatement(this, sql, JdbcStatement.PREPARED, resultSetType, concurrency, maxRows);
  }

  @Override
  protected CallableStatement newCallableStatement(String sql, int resultSetType, int concurrency, int maxRows) throws SQLException {
    return new KintoneCallableStatement(this, sql, resultSetType, concurrency, maxRows);
  }

  @Override
  protected DatabaseMetaData newMetaData() throws SQLException {
    return new KintoneDatabaseMetaData(this);
  }
}
