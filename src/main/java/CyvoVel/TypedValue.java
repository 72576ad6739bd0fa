package CyvoVel;

/**
 * A whole number of a java.sql.Types type counted from a base: a position from 0 given as a
 * number from base.
 */
public class TypedValue extends Value {
  private final int sqlType;

  public TypedValue(int value, int sqlType, int base) {
    // Example: value 0 with base 1 stores 1.
    super(Integer.valueOf(value + base));
    this.sqlType = sqlType;
  }
}
