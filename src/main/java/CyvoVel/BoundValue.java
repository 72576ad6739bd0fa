package CyvoVel;

/**
 * One end of a range of values: the value and whether it is in the range. NONE is no bound.
 */
public class BoundValue {
  /**
   * NONE has no value and excludes it, so it bounds nothing.
   */
  public static final BoundValue NONE = new BoundValue(null, false);

  private final Object value;
  private final boolean inclusive;

  public BoundValue(Object value, boolean inclusive) {
    this.value = value;
    this.inclusive = inclusive;
  }
}
