package CyvoVel;

/** A date as yyyy-mm-dd. */
class DateToStringConverter implements TypeConverter {
  @Override
  public Object convert(Object value) {
    // java.sql.Date prints yyyy-mm-dd in the JVM's default zone; other values fall back to
    // toString.
    return value instanceof java.util.Date ? new java.sql.Date(((java.util.Date) value).getTime()).toString() : value.toString();
  }
}
