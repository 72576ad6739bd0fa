package CyvoVel;

import java.sql.Timestamp;

/** A timestamp as yyyy-mm-dd hh:mm:ss[.f...]. */
class TimestampToStringConverter implements TypeConverter {
  @Override
  public Object convert(Object value) {
    // A Timestamp is printed as it is, which keeps nanoseconds that copying through getTime would
    // lose.
    return value instanceof java.util.Date && !(value instanceof Timestamp)
        ? new Timestamp(((java.util.Date) value).getTime()).toString() : value.toString();
  }
}
