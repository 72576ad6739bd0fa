/*
 * Gives this package its own ResultSet type by extending JdbcResultSet, adding no behaviour of its
 * own.
 */
package cdata.jdbc.kintone;

import CyvoVel.JdbcResultSet;
import CyvoVel.JdbcResultSetMetaData;
import CyvoVel.JdbcConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

public class KintoneSPResultSet extends JdbcResultSet implements ResultSet {
   /**
    * Package-private, so only classes in this package can construct it.
    */
   KintoneSPResultSet(JdbcResultSetMetaData metadata, JdbcConnection jdbcConnection) throws SQLException {
      super(metadata, jdbcConnection);
   }
}
