package cdata.jdbc.kintone;

import CyvoVel.gjc;
import CyvoVel.yib;
import CyvoVel.yic;

import java.sql.ResultSet;
import java.sql.SQLException;

public class KintoneSPResultSet extends gjc implements ResultSet {
   /**
    * Package-private constructor, so result sets of this type are created only from within this
    * package.
    */
   KintoneSPResultSet(yib metadata, yic jdbcConnection) throws SQLException {
      super(metadata, jdbcConnection);
   }
}
