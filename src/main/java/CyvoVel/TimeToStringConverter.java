package CyvoVel;

/** A time as hh:mm:ss. */
class TimeToStringConverter implements TypeConverter {
  @Override
  public Object convert(Object value) {
    // The date part and milliseconds are dropped, in the default time zone; a null value throws
    // NullPointerException.
    return value instanceof java.util.Date ? new java.sql.Time(((java.util.Date) value).getTime()).toString() : value.toString();
  }
}
