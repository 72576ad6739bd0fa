package CyvoVel;

import java.time.format.DateTimeFormatter;

/**
 * What expressions are evaluated with, besides the row: the row set being read (its first row
 * number), the result set a formula value stretches over, and how dates and values are written.
 */
public class EvaluationContext {
  /**
   * One shared formatter; DateTimeFormatter is immutable and safe to share between threads.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  /**
   * The row set's first row number is 1.
   */
  private RowSet rowSet = new RowSet(1);
  private DataResultSet resultSet;
  private ValueFormatter formatter = new ValueFormatter();

  public RowSet getRowSet() {
    return rowSet;
  }

  public DataResultSet getResultSet() {
    return resultSet;
  }

  /** How a date and time is written as a literal: yyyy-MM-dd HH:mm:ss. */
  public DateTimeFormatter getDateFormat() {
    return DATE_FORMAT;
  }

  /** How a value other than a number is written. */
  public ValueFormatter getFormatter() {
    return formatter;
  }
}
