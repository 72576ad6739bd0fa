package CyvoVel;

/**
 * The WHERE of a statement applied to the rows fetched for it. The source applies only the part
 * of a WHERE it can (StatementJsonBuilder drops the rest), so every fetched row passes the whole
 * WHERE again here; a row passes when the WHERE is TRUE, not FALSE or unknown.
 */
public class RowFilter {
  private final Criteria where;
  private final QueryEvaluator evaluator;
  /**
   * Made from the first tested row's columns and reused afterwards, so later rows must have the
   * same columns; its row number counts the tested rows.
   */
  private RowCursor cursor;

  /**
   * where is the statement's WHERE (getCriteria(); null passes every row). parameters are the
   * values of its ? parameters in order, or null to read the values bound to the statement.
   */
  public RowFilter(Criteria where, Object[] parameters) {
    this.where = where;
    this.evaluator = new QueryEvaluator(new EvaluationContext(), parameters);
  }

  /**
   * Whether the row passes. columns are the fetched row's columns, found by their label (the
   * column name when there is none) and table alias; they must be the same for every row.
   */
  public boolean matches(Column[] columns, Object[] values) throws CatalogException {
    if (where == null) {
      return true;
    }
    if (cursor == null) {
      cursor = new RowCursor(new RowSchema(columns));
    }
    cursor.next(values);
    // A FALSE or null (unknown) result rejects the row.
    return Boolean.TRUE.equals(evaluator.test(where, cursor));
  }
}
