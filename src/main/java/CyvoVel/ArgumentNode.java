package CyvoVel;

/**
 * An argument of a function call as the function is set up with it: a constant (a value written
 * in the statement, or a bound parameter) or an expression of the row.
 */
public class ArgumentNode {
  private final SqlNode node;

  public ArgumentNode(SqlNode node) {
    this.node = node;
  }

  public boolean isConstant() {
    return node instanceof LiteralValue;
  }

  public boolean isNull() {
    // Only a constant can be null; an expression never counts as null here, whatever it yields.
    return isConstant() && getConstantValue() == null;
  }

  /** The constant's value; a whole number within the int range as an Integer. */
  public Object getConstantValue() {
    Object value = ((LiteralValue) node).getValue().getValue();
    // Double and Float values stay as they are, even when they are whole.
    if (value instanceof Number && !(value instanceof Double) && !(value instanceof Float)) {
      try {
        // BigDecimal makes any whole Number that fits into an Integer: 5L gives 5, while
        // 3000000000 is returned unchanged.
        return Integer.valueOf(new java.math.BigDecimal(value.toString()).intValueExact());
      } catch (ArithmeticException e) {
        return value;
      }
    }
    return value;
  }
}
