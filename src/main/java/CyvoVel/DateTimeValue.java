package CyvoVel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A date, time or date-time read from a statement's text (ISO forms, with 'T' or a space between
 * date and time, with or without an offset; a value without an offset is in the local zone, a time
 * alone on 1970-01-01), written again in a DateTimeFormatter pattern.
 */
public class DateTimeValue {
  private final ZonedDateTime value;

  private DateTimeValue(ZonedDateTime value) {
    this.value = value;
  }

  public static DateTimeValue parse(String text) throws CatalogException {
    // Null reads as empty and fails parsing below. Every space becomes 'T', so "2020-01-02 03:04"
    // parses as a date-time.
    String s = text == null ? "" : text.trim().replace(' ', 'T');
    try {
      // A 'T' after the first character marks a date-time; the form with an offset is tried first,
      // then the local form.
      if (s.indexOf('T') > 0) {
        try {
          return new DateTimeValue(OffsetDateTime.parse(s).toZonedDateTime());
        } catch (DateTimeParseException e) {
          // No offset given, so the value is taken in the system default zone.
          return new DateTimeValue(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()));
        }
      }
      // A colon with no 'T' means a time alone, placed on 1970-01-01 in the local zone.
      if (s.indexOf(':') > 0) {
        return new DateTimeValue(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)).atZone(ZoneId.systemDefault()));
      }
      // Anything else must be a date alone, at the start of that day in the local zone.
      return new DateTimeValue(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()));
    } catch (DateTimeParseException e) {
      // A failure in any of the forms gives this one error, quoting the text as given.
      throw new CatalogException("DateTime", "'" + text + "' is not a date or time.", e);
    }
  }

  public String format(String pattern) {
    return DateTimeFormatter.ofPattern(pattern).format(value);
  }
}
