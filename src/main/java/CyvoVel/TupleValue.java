package CyvoVel;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * One value of a row tuple, compared as SQL DISTINCT does: NULL equals NULL, numbers by value
 * (1 equals 1.0), text of a character column with or without case as the settings say.
 */
public class TupleValue {
  private final Object value;
  private final int sqlType;
  private final TupleSchema.Settings settings;

  public TupleValue(Object value, int sqlType, TupleSchema.Settings settings) {
    this.value = value;
    this.sqlType = sqlType;
    this.settings = settings;
  }

  private boolean isText() {
    switch (sqlType) {
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
      case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
        return value instanceof String && settings != null && settings.ignoreCase;
      default:
        return false;
    }
  }

  private Object key() {
    if (value instanceof Number) {
      // The number is read from its text, so an Integer 1 and a Double 1.0 give the same key.
      // Trailing zeros are stripped (1.50 gives 1.5), and every zero (0, 0.0, 0.00) becomes one
      // ZERO key.
      BigDecimal number = new BigDecimal(value.toString());
      return number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
    }
    // Text is lower-cased only for a character column under ignoreCase. Other values keep their
    // own equals.
    return isText() ? ((String) value).toLowerCase() : value;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TupleValue)) {
      return false;
    }
    Object a = key();
    Object b = ((TupleValue) other).key();
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode() {
    Object k = key();
    // The hash comes from the same key as equals, so values that are equal also hash alike.
    return k == null ? 0 : k.hashCode();
  }
}
