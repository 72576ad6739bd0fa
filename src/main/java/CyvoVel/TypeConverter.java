package CyvoVel;

/**
 * Converts a value of one column type to another (ColumnTypeFactory gives one per pair).
 */
public interface TypeConverter {
  /**
   * Gives the value in the target type of the pair this converter serves.
   */
  Object convert(Object value);
}
