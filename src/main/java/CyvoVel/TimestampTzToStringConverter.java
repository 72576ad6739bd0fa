package CyvoVel;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/** A timestamp with its zone offset in ISO form (2024-01-02T03:04:05+09:00). */
class TimestampTzToStringConverter implements TypeConverter {
  @Override
  public Object convert(Object value) {
    // A zero offset prints as Z; a fraction of a second appears only when it is not zero.
    return value instanceof OffsetDateTime
        ? ((OffsetDateTime) value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) : value.toString();
  }
}
