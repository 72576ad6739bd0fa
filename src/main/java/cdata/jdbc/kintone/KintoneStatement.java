package cdata.jdbc.kintone;

import CyvoVel.hjc;
import CyvoVel.yic;

import java.sql.SQLException;
import java.sql.Statement;

public class KintoneStatement extends hjc implements Statement {
   public KintoneStatement(yic kintoneJDBCConnection, int resultSetType, int concurrency, int maxRowSize) throws SQLException {
      // The fixed 2 goes ahead of the caller's type, concurrency and row-size arguments,
      // unchanged.
      super(kintoneJDBCConnection, 2, resultSetType, concurrency, maxRowSize);
   }
}
