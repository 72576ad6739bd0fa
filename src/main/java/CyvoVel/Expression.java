package CyvoVel;

/**
 * An expression of a query plan.
 */
public abstract class Expression {

  /** A copy that is prepared and evaluated on its own. */
  protected abstract Expression copy() throws Exception;
}
