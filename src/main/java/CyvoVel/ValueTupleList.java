package CyvoVel;

import java.util.ArrayList;

/**
 * A row tuple kept as a list of its values; equal lists of equal values are equal tuples.
 */
public class ValueTupleList extends ArrayList<TupleValue> implements ValueTuple {
  /**
   * schema takes no part in equals or hashCode. Those come from ArrayList: same values in the same
   * order.
   */
  private final TupleSchema schema;

  public ValueTupleList(TupleSchema schema) {
    this.schema = schema;
  }

  public void addValue(TupleValue value) {
    add(value);
  }
}
