package CyvoVel;

/**
 * Gives a table its number of rows.
 */
interface RowSource {
  /**
   * The number of rows of the table.
   */
  int getRowCount();
}
