package CyvoVel;

/**
 * A row of a result: its columns and a value for each.
 */
public interface DataRow {
  Column[] getColumns();

  /**
   * index is a position in the array getColumns returns.
   */
  Object getValue(int index) throws Exception;
}
