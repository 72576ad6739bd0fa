package cdata.jdbc.kintone;

import CyvoVel.JdbcStatement;
import CyvoVel.JdbcConnection;

import java.sql.SQLException;
import java.sql.Statement;

public class KintoneStatement extends JdbcStatement implements Statement {
   public KintoneStatement(JdbcConnection kintoneJDBCConnection, int resultSetType, int concurrency, int maxRowSize) throws SQLException {
      // The fixed 2 goes ahead of the caller's type, concurrency and row-size arguments,
      // unchanged.
      super(kintoneJDBCConnection, 2, resultSetType, concurrency, maxRowSize);
   }
}
