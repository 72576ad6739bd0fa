package CyvoVel;

/**
 * A value computed for a row.
 */
public class Value {
  private final Object value;

  /**
   * Any object is held, null included, and getValue gives it back.
   */
  public Value(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
