package CyvoVel;

/**
 * Gives the value of a formula over a result set.
 */
public abstract class ValueEvaluator {

  public abstract Object evaluate(EvaluationContext context, DataResultSet resultSet) throws Exception;

  /** Whether the value is the same whatever the rows are. */
  public abstract boolean isConstant() throws Exception;
}
