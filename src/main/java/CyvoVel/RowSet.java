package CyvoVel;

/**
 * The rows a query reads, as far as their numbering goes: the number of the first row.
 */
public class RowSet {
  private final int indexBase;

  /**
   * For example, OFFSET 20 makes the first row number 21.
   */
  public RowSet(int indexBase) {
    this.indexBase = indexBase;
  }

  /** The number the first row goes by: 1, or past an OFFSET the offset plus 1. */
  public int getIndexBase() {
    return indexBase;
  }
}
