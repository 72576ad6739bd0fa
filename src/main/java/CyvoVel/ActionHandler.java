package CyvoVel;

/**
 * The handler of one procedure that kintoneadoExecuteOperation runs (ExecuteOperation): it reads
 * the procedure's inputs and the connection's settings from the context's input item and gives the
 * procedure's outputs as the context's rows.
 */
public interface ActionHandler {
  /**
   * Outputs are given by setting values and then flushing each row.
   */
  void handle(ExecutionContext ctx) throws CatalogException;
}
