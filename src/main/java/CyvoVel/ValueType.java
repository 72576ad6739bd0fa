package CyvoVel;

/**
 * The kind of a value in a statement.
 */
public enum ValueType {
  /**
   * NULL is the kind of a null value. UNKNOWN is the kind of an object no other kind fits.
   */
  NULL, STRING, NUMBER, BOOLEAN, DATETIME, UNKNOWN
}
