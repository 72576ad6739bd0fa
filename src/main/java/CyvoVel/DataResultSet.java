package CyvoVel;

/**
 * Rows of a result, read with a cursor. Rows and columns count from 0; the cursor stands before the
 * first row until next is called.
 */
public interface DataResultSet {
  boolean next() throws Exception;

  boolean previous() throws Exception;

  /** Moves to that row; false when there is no such row. */
  boolean absolute(int rowNo) throws Exception;

  void close() throws Exception;

  Column[] getColumns() throws Exception;

  /** The value of a column of the current row. */
  Object getValue(int index) throws Exception;

  /**
   * Rows and columns count from 0, as for getValue(int).
   */
  Object getValue(int rowNo, int column) throws Exception;

  /** The current row, -1 before the first. */
  int getCurrentRow();

  int getRowCount() throws Exception;
}
