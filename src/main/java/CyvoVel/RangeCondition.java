package CyvoVel;

/**
 * A condition that a value lies in a range.
 */
public interface RangeCondition {
  /**
   * The lower bound of the range.
   */
  BoundValue getLow();

  /**
   * The upper bound of the range.
   */
  BoundValue getHigh();
}
