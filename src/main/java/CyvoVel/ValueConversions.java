package CyvoVel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

/**
 * Reads values of any kind (the rows' text and typed values, literals, parameters) as the kind a
 * function or a comparison needs. The second argument of the to... methods is what an absent or
 * unreadable value gives.
 */
public class ValueConversions {

  public double toDouble(Object value, double def) {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    try {
      // The text is trimmed. Text that is no number gives def instead of throwing.
      return value == null ? def : Double.parseDouble(value.toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public int toInt(Object value, int def) {
    if (value instanceof Number) {
      // The fraction is dropped, so 2.9 gives 2.
      return ((Number) value).intValue();
    }
    try {
      // BigDecimal reads "2.9" and "1e3". intValue then gives 2 and 1000.
      return value == null ? def : new BigDecimal(value.toString().trim()).intValue();
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /** The value as text: a number as written without exponent, a date or time in ISO form. */
  public String asString(Object value, String def) {
    if (value == null) {
      return def;
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    return value.toString();
  }

  /**
   * Text as a value of a java.sql.Types type; with type -1 the kind is read from the text: a whole
   * number (Integer or Long), a decimal number, or else the text.
   */
  public Object toValue(String text, int type) {
    // Null text, or a given type, is left to ResultSet.toValue.
    if (type != -1 || text == null) {
      return ResultSet.toValue(text, type);
    }
    String s = text.trim();
    try {
      long whole = Long.parseLong(s);
      // The value is an Integer if it survives the int round trip, else a Long. Example:
      // "3000000000" gives a Long.
      return whole == (int) whole ? (Object) Integer.valueOf((int) whole) : (Object) Long.valueOf(whole);
    } catch (NumberFormatException e) {
      try {
        // "1.5" and "1e3" become BigDecimal. Anything else comes back as the original, untrimmed
        // text.
        return new BigDecimal(s);
      } catch (NumberFormatException e2) {
        return text;
      }
    }
  }

  /** Sets into to the date and time of the value, and gives it; a value that is no date fails. */
  public CalendarDate toDate(Object value, CalendarDate into) throws CatalogException {
    LocalDateTime date = toDateTime(value);
    if (date == null) {
      throw new CatalogException("Conversion", "The value '" + value + "' cannot be read as a date.");
    }
    into.set(date);
    return into;
  }

  /**
   * The value as a local date and time, or null when it is no date: a java.util.Date (also
   * java.sql.Date and Timestamp), a java.time value, a CalendarDate, or text such as 2024-01-07,
   * 2024-01-07 10:30:00, 2024-01-07T10:30:00Z.
   */
  public LocalDateTime toDateTime(Object value) {
    if (value instanceof CalendarDate) {
      return ((CalendarDate) value).toLocalDateTime();
    }
    // The java.sql classes are tested before java.util.Date because they extend it. A
    // java.sql.Date loses its time, and a Time is set on 1970-01-01.
    if (value instanceof java.sql.Date) {
      return ((java.sql.Date) value).toLocalDate().atStartOfDay();
    }
    if (value instanceof java.sql.Time) {
      return ((java.sql.Time) value).toLocalTime().atDate(LocalDate.of(1970, 1, 1));
    }
    if (value instanceof java.sql.Timestamp) {
      return ((java.sql.Timestamp) value).toLocalDateTime();
    }
    if (value instanceof java.util.Date) {
      // Any other Date is read in the JVM's default zone.
      return LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault());
    }
    if (value instanceof TemporalAccessor) {
      TemporalAccessor t = (TemporalAccessor) value;
      LocalDate date = t.query(java.time.temporal.TemporalQueries.localDate());
      LocalTime time = t.query(java.time.temporal.TemporalQueries.localTime());
      // A java.time value without a date (such as a LocalTime) gives null. A date without a time
      // gives midnight.
      return date == null ? null : date.atTime(time == null ? LocalTime.MIDNIGHT : time);
    }
    if (!(value instanceof String)) {
      return null;
    }
    // The space becomes T, so "2024-01-07 10:30:00" parses as an ISO date-time.
    String s = ((String) value).trim().replace(' ', 'T');
    try {
      // Ten characters means a date only, such as 2024-01-07.
      if (s.length() == 10) {
        return LocalDate.parse(s).atStartOfDay();
      }
      if (s.endsWith("Z") || s.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
        // Text with Z or an offset is moved to the default zone's local time.
        return OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
      }
      return LocalDateTime.parse(s);
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
