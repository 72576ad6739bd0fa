package CyvoVel;

/**
 * A ? parameter of a statement, numbered from 1 in the order of the text. It stands for the value
 * it is bound to; the value is never written into the statement text.
 */
public class ParameterValue extends LiteralValue {
  private final int index;
  private Value2 bound;

  public ParameterValue(int index) {
    super(ValueType.UNKNOWN, null);
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public void bind(Object value) {
    // Binding again replaces the earlier value.
    bound = Value2.of(value);
  }

  /** The bound value; a parameter with no value bound cannot be read. */
  @Override
  public Value2 getValue() {
    // An unbound ? fails here instead of reading as null.
    if (bound == null) {
      throw new IllegalStateException("The parameter " + index + " has no value.");
    }
    return bound;
  }

  @Override
  public String toSql() {
    return "?";
  }
}
