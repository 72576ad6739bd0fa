package CyvoVel;

/**
 * A Java handler of a script's rsb:call or rsb:push op.
 */
public interface Operation {
  /**
   * Failures are reported as CatalogException.
   */
  void run(ExecutionContext context) throws CatalogException;
}
