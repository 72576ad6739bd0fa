package CyvoVel;

/**
 * A pass over rows that all have the same columns, standing on one of them: the row's values and
 * its position, counted from 0 in the order the rows come.
 */
public class RowCursor implements DataRow {
  private final RowSchema schema;
  private Object[] values;
  /**
   * This is -1 until the first next, so the first row is numbered 0.
   */
  private int rowNumber = -1;

  public RowCursor(RowSchema schema) {
    this.schema = schema;
  }

  /** Moves to the next row, which has these values. */
  public void next(Object[] values) {
    this.values = values;
    rowNumber++;
  }

  public RowSchema getSchema() {
    return schema;
  }

  public int getRowNumber() {
    return rowNumber;
  }

  @Override
  public Column[] getColumns() {
    return schema.getColumns();
  }

  @Override
  public Object getValue(int index) {
    // Reads the values last passed to next; there are none before the first next.
    return values[index];
  }
}
