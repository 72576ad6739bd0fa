package CyvoVel;

/**
 * A named range of dates and times relative to now (THIS_YEAR, NEXT_N_QUARTERS): its start, which
 * is in the range, and its end, which is the first instant past it. A comparison of a date with
 * the range tests the date against both. count is the N of the ranges that take one.
 */
public abstract class DateRangeFunction {
  protected final EvaluationContext context;
  /**
   * Stays 1 unless setCount changes it.
   */
  protected int count = 1;

  public DateRangeFunction(EvaluationContext context) {
    this.context = context;
  }

  public abstract String getName();

  public abstract LiteralValue getStart();

  /**
   * Exclusive: the first instant past the range, not its last one.
   */
  public abstract LiteralValue getEnd();

  public void setCount(int count) {
    this.count = count;
  }
}
