package CyvoVel;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Writes numbers: by a java.text.DecimalFormat pattern when one is given, else in plain form
 * without trailing zeros (2.50 as 2.5, 1E+3 as 1000).
 */
public class NumberValueFormatter extends ValueFormatter {

  @Override
  protected String text(Object value, String pattern) {
    if (!(value instanceof Number)) {
      return super.text(value, pattern);
    }
    if (pattern != null) {
      return new DecimalFormat(pattern).format(value);
    }
    // Other Numbers go through their text, so a Double 0.1 stays 0.1 rather than its binary
    // expansion.
    BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    // Every zero, such as 0.00, gives "0".
    return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
  }
}
