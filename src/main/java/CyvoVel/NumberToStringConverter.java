package CyvoVel;

import java.math.BigDecimal;

/** A number as text, decimals without an exponent. */
class NumberToStringConverter implements TypeConverter {
  @Override
  public Object convert(Object value) {
    // A BigDecimal of 1E+3 gives "1000"; any other value gives its toString.
    return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
  }
}
