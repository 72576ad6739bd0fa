package CyvoVel;

/**
 * An expression of a query worked out on this side for each row of a result.
 */
public abstract class ComputedExpression {

  /** The value for the row. */
  public abstract Object evaluate(RowSchema table, DataRow record) throws Exception;

  /** The type of the values it gives. */
  public abstract DataTypeInfo getResultType(RowSchema table) throws Exception;
}
