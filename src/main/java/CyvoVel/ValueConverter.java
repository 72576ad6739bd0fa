package CyvoVel;

/**
 * Converts a column's value to another java.sql.Types type.
 */
public interface ValueConverter {
  /**
   * Whether convert can bring this column's values to type.
   */
  boolean isConvertible(Column column, int type);

  Object convert(Object value, Column column, int type);
}
