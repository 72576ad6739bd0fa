package CyvoVel;

import java.math.BigDecimal;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * A value of a statement: a literal, or what a parameter was bound to. It keeps its kind and the
 * Java value (String, Long, BigDecimal, Boolean, a date or time, or null).
 */
public class Value2 {
  private final ValueType type;
  private final Object value;

  public Value2(ValueType type, Object value) {
    // A null value always gets the kind NULL, whatever kind was passed in.
    this.type = value == null ? ValueType.NULL : type;
    this.value = value;
  }

  /** The value of a Java object, its kind taken from its class. */
  public static Value2 of(Object value) {
    ValueType type = ValueType.UNKNOWN;
    // A Character counts as text. Classes not listed here get UNKNOWN, and null gets NULL.
    if (value instanceof String || value instanceof Character) {
      type = ValueType.STRING;
    } else if (value instanceof Number) {
      type = ValueType.NUMBER;
    } else if (value instanceof Boolean) {
      type = ValueType.BOOLEAN;
    } else if (value instanceof Date || value instanceof TemporalAccessor) {
      type = ValueType.DATETIME;
    }
    return new Value2(type, value);
  }

  public ValueType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /** The value as text, or def when it is null. */
  public String asString(String def) {
    if (value == null) {
      return def;
    }
    if (value instanceof BigDecimal) {
      // toPlainString avoids an exponent, so 1E+3 is written as "1000".
      return ((BigDecimal) value).toPlainString();
    }
    return String.valueOf(value);
  }

  /** The value a formula has when none is given: NULL. */
  public static Value2 createDefault() {
    return new Value2(ValueType.NULL, null);
  }

  /** The number of rows the value covers: the items of a list value, else 1. */
  public int getRowCount() {
    return value instanceof java.util.List ? ((java.util.List<?>) value).size() : 1;
  }

  /** The rows a list value covers, its items from row 0; null for a single value. */
  public ValueSize getSize() {
    int rows = getRowCount();
    // Example: a list of 3 gives ValueSize(3, 0, 2, 3). An empty list gives lastRow -1.
    return value instanceof java.util.List ? new ValueSize(rows, 0, rows - 1, rows) : null;
  }
}
