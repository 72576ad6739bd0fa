package CyvoVel;

/**
 * Values with a meaning of their own: EXPLICIT_NULL is a NULL given on purpose, as against a value
 * not given.
 */
public class SpecialValues {
  /**
   * Check for it with ==, since this is the only instance. toString gives "NULL" for SQL text.
   */
  public static final Object EXPLICIT_NULL = new Object() {
    @Override
    public String toString() {
      return "NULL";
    }
  };
}
