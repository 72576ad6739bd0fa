package CyvoVel;

/**
 * A session that keeps further results of a procedure call: the next result set, a returned cursor.
 */
public interface ResultNavigator {
  /**
   * callableStatementId names the procedure call whose further results are read.
   */
  ResultSet getNextResult(String callableStatementId) throws Exception;

  ResultSet getCursor(String callableStatementId) throws Exception;

  void setCatalog(String catalog) throws Exception;
}
