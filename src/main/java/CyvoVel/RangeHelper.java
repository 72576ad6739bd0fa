package CyvoVel;

/**
 * Works out which rows of a result set a value is given.
 */
public class RangeHelper {

  /**
   * The first row, last row (from 0) and row count of the rows a value of requestedRows rows is
   * given: from first (0 when null) up to last (when null: requestedRows rows on, or with
   * toEnd every row to the end), never past the result set's last row and, when max is not
   * null, at most max rows.
   */
  public static int[] resolve(DataResultSet resultSet, int requestedRows, Integer first, Integer last, Integer max,
                              boolean toEnd) throws Exception {
    // With no result set there are no rows, so the count is 0.
    int rows = resultSet == null ? 0 : resultSet.getRowCount();
    int from = first == null ? 0 : first;
    int to = last != null ? last : toEnd ? rows - 1 : from + requestedRows - 1;
    // For example, with 10 rows, first 8 and 5 requested, to is 12 and becomes 9, giving 2 rows.
    to = Math.min(to, rows - 1);
    if (max != null) {
      // For example, first 2 and max 3 keep to at 4 or below.
      to = Math.min(to, from + max - 1);
    }
    // A first row past the last one gives a count of 0, not a negative one.
    return new int[] { from, to, Math.max(0, to - from + 1) };
  }
}
