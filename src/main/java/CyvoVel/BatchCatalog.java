package CyvoVel;

import java.sql.BatchUpdateException;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalog that runs a connection's batches: each statement added runs through the session in
 * turn, with its parameter values. A statement that fails counts EXECUTE_FAILED and the rest still
 * run; the batch then fails with a BatchUpdateException that carries every count.
 */
public class BatchCatalog implements Catalog, BatchCapable {
  private final Session session;
  private final ConnectionInfo info;
  private final List<BatchQuery> queries = new ArrayList<BatchQuery>();
  private final List<Object[]> parameters = new ArrayList<Object[]>();
  private int[] counts = new int[0];
  private Exception[] errors = new Exception[0];

  public BatchCatalog(Session session, ConnectionInfo info) {
    this.session = session;
    this.info = info;
  }

  @Override
  public Catalog getNext() {
    return null;
  }

  @Override
  public void addBatch(BatchQuery query) {
    queries.add(query);
    // An empty value list keeps each entry of parameters at the same index as its query.
    parameters.add(new Object[0]);
  }

  @Override
  public void addBatchWithParams(BatchQuery query, ParameterList params) {
    Object[] values = new Object[params.size()];
    for (int i = 0; i < values.length; i++) {
      // Values are read when added; later changes to the list do not reach the batch.
      values[i] = params.get(i).getValue();
    }
    queries.add(query);
    parameters.add(values);
  }

  @Override
  public void clearBatch() {
    queries.clear();
    parameters.clear();
  }

  @Override
  public int[] executeBatch() throws Exception {
    BatchState state = new BatchState(queries.size());
    counts = new int[queries.size()];
    errors = new Exception[queries.size()];
    Exception first = null;
    Statement statement = session.open(info);
    try {
      for (int i = 0; i < counts.length; i++) {
        try {
          statement.setQuery(new Query(queries.get(i).getText(), parameters.get(i), 0));
          for (SecondaryEntry e : session.execute(statement).getSecondArray()) {
            // One statement can give several results; their update counts add up.
            counts[i] += e.getUpdateCount();
          }
          state.count += counts[i];
        } catch (Exception e) {
          errors[i] = e;
          // EXECUTE_FAILED (-3) marks it, and the next statement still runs; the first error is
          // the one thrown.
          counts[i] = java.sql.Statement.EXECUTE_FAILED;
          first = first == null ? e : first;
        }
        state.pending.decrementAndGet();
      }
    } finally {
      session.closeStatement(statement);
      statement.close();
      // The batch is emptied even when it fails, so size() is 0 after every run.
      clearBatch();
    }
    if (first != null) {
      // Copies go out so callers cannot change what getUpdateCount returns.
      throw new BatchUpdateException(ExceptionUtil.getMessage(first), counts.clone(), first);
    }
    return counts.clone();
  }

  @Override
  public int getUpdateCount(int operationNumber) {
    // A number past the last run gives 0; a negative one throws.
    return operationNumber < counts.length ? counts[operationNumber] : 0;
  }

  @Override
  public Exception getBatchException(int operationNumber) {
    return operationNumber < errors.length ? errors[operationNumber] : null;
  }

  @Override
  public int size() {
    return queries.size();
  }
}
