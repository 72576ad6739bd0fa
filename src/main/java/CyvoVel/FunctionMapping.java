package CyvoVel;

/**
 * Rewrites a function call of one dialect into the call the engine knows (REPEAT into REPLICATE).
 */
public interface FunctionMapping {
  boolean canTranslate(SortItem function);

  /**
   * FunctionRegistry calls this only after canTranslate accepted the same item.
   */
  SqlNode translate(SortItem function) throws Exception;
}
