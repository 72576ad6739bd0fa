package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A column a query can name that no table holds, such as _ROW_NUMBER_: its value is computed for
 * each row by its expressions. source is the table of the query it stands for, or null.
 */
public abstract class VirtualColumn implements RowProvider {
  private final TableReference source;
  private final String name;
  private final RowProvider rows;
  private ColumnExpression defaultExpression;
  private ColumnExpression valueExpression;

  public VirtualColumn(TableReference source, String name, RowProvider rows) {
    this.source = source;
    this.name = name;
    this.rows = rows;
  }

  /** The expression of the value, and the one of a default value (null when there is none). */
  protected void setExpressions(ColumnExpression defaultExpression, ColumnExpression valueExpression) {
    // Both must be set before prepare or getValue, since valueExpression is used without a null
    // check.
    this.defaultExpression = defaultExpression;
    this.valueExpression = valueExpression;
  }

  protected abstract Column buildMetadata(EvaluationContext context) throws Exception;

  /** The value from the values of the expressions: the value expression's first. */
  protected abstract Value resolveValue(List<Value> row, Object context) throws Exception;

  /** The value when there is no context to resolve it in. */
  protected abstract Value resolveDefault(List<Value> row) throws Exception;

  public abstract void setLength(int length);

  public abstract int getLength();

  /** Readies the column for a pass over rows: gives its metadata and prepares its expressions. */
  public Column prepare(EvaluationContext context) throws Exception {
    // The value expression is prepared before the default because buildMetadata may need both
    // prepared.
    valueExpression.prepare(context);
    if (defaultExpression != null) {
      defaultExpression.prepare(context);
    }
    return buildMetadata(context);
  }

  /** The value at the cursor's row, resolved in the context (or the default without one). */
  public Object getValue(RowCursor cursor, Object context) throws Exception {
    List<Value> values = new ArrayList<Value>();
    // Order matters: the value expression's result is item 0 and the default's is item 1, as
    // resolveValue and resolveDefault expect.
    values.add(valueExpression.evaluate(cursor));
    if (defaultExpression != null) {
      values.add(defaultExpression.evaluate(cursor));
    }
    // Without a context only the default path runs.
    Value value = context == null ? resolveDefault(values) : resolveValue(values, context);
    // A null Value gives null rather than failing.
    return value == null ? null : value.getValue();
  }

  public TableReference getSource() {
    return source;
  }

  public String getTableName() {
    // A column with no source table has no table name.
    return source == null ? null : source.getName();
  }

  public String getName() {
    return name;
  }
}
