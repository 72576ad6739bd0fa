package CyvoVel;

/**
 * The rows a LocalStore query gives, read forward.
 */
public interface ResultTable {
  int getRowCount();

  /**
   * Moves to the next row; getString reads the row it stands on.
   */
  boolean next() throws CatalogException;

  String[] getColumnNames();

  /** The value of the column at that position (from 1) in the current row. */
  String getString(int column) throws CatalogException;

  /** The position (from 1) of the column of that name. */
  int findColumn(String name) throws CatalogException;
}
