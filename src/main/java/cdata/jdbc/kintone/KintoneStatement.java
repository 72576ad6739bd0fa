/*
 * Gives this package its own Statement type: a JdbcStatement subclass that adds no behaviour and
 * always passes the PLAIN kind.
 */
package cdata.jdbc.kintone;

import CyvoVel.JdbcStatement;
import CyvoVel.JdbcConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class KintoneStatement extends JdbcStatement implements Statement {
   public KintoneStatement(JdbcConnection kintoneJDBCConnection, int resultSetType, int concurrency, int maxRowSize) throws SQLException {
      // The caller's result set type, concurrency and max row size pass through unchanged.
      super(kintoneJDBCConnection, JdbcStatement.PLAIN, resultSetType, concurrency, maxRowSize);
   }
}
