package CyvoVel;

import java.util.ArrayList;

/**
 * Takes the rows a ResponseWriter reads from a response: each one in collectResult, while it is the
 * context's row being set (getOutput), then all of them in acceptOutputs.
 */
public interface OutputHandler {
  String getName();

  void acceptOutputs(ArrayList<ParameterRecord> outputs);

  /**
   * Called once per row, while the context holds that row.
   */
  void collectResult(ExecutionContext ctx) throws CatalogException;
}
