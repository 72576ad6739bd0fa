package CyvoVel;

/**
 * An expression that gives a column's value for the row a cursor stands on: a constant unless a
 * subclass computes it. source is what the column belongs to; column is the column it gives, when
 * known.
 */
public class ColumnExpression extends Expression {
  private final LiteralValue constant;
  private final RowProvider source;
  private final Column column;

  public ColumnExpression(LiteralValue constant, RowProvider source, Column column) {
    this.constant = constant;
    this.source = source;
    this.column = column;
  }

  protected ColumnExpression(ColumnExpression original) throws Exception {
    // The copy shares the same constant, source and column objects.
    this(original.constant, original.source, original.column);
  }

  /** Readies the expression for a pass over rows with the context. */
  public void prepare(EvaluationContext context) throws Exception {
  }

  public Value evaluate(RowCursor cursor) throws Exception {
    // The cursor is not read: every row gets the constant's value, in a new Value each call. A
    // subclass that computes per row overrides this.
    return new Value(constant.getValue().getValue());
  }

  @Override
  protected Expression copy() throws Exception {
    return new ColumnExpression(this);
  }
}
