package CyvoVel;

/**
 * How JsonWriter writes a value: as JSON text taken as it is (PLAIN), a string, a number, a
 * boolean or null. TYPE_SYSTEM names this set of codes to StatementNames.toExternalType.
 */
public class ValueFormat {
  public static final int PLAIN = 0;
  public static final int STRING = 1;
  public static final int NUMBER = 2;
  public static final int BOOLEAN = 3;
  public static final int NULL = 4;

  /**
   * TYPE_SYSTEM is not a format. It names this code set, even though it has the same number as
   * STRING.
   */
  public static final int TYPE_SYSTEM = 1;

  private ValueFormat() {
  }
}
