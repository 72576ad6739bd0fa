package CyvoVel;

/**
 * Something that collects statements and runs them together: a JDBC batch.
 */
public interface BatchCapable {
  void addBatch(BatchQuery query) throws Exception;

  /**
   * The parameter values belong to that statement only.
   */
  void addBatchWithParams(BatchQuery query, ParameterList params) throws Exception;

  void clearBatch() throws Exception;

  /** Runs the statements added, in order: the update count of each. */
  int[] executeBatch() throws Exception;

  int getUpdateCount(int operationNumber);

  /** The error the operation failed with, or null. */
  Exception getBatchException(int operationNumber);

  /**
   * The number of statements added and not yet run.
   */
  int size();
}
