package CyvoVel;

/**
 * The rows a value covers: the rows it asked for, the first and last row it is given (from 0),
 * and how many rows that is.
 */
public class ValueSize {
  public final int requestedRows;
  public final int firstRow;
  public final int lastRow;
  public final int rowCount;

  /**
   * Example, as Value2.getSize builds it: a list of 3 gives (3, 0, 2, 3).
   */
  public ValueSize(int requestedRows, int firstRow, int lastRow, int rowCount) {
    this.requestedRows = requestedRows;
    this.firstRow = firstRow;
    this.lastRow = lastRow;
    this.rowCount = rowCount;
  }
}
