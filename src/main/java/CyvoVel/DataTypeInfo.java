package CyvoVel;

/**
 * A value type: its java.sql.Types code, size, precision and scale.
 */
public class DataTypeInfo {
  /**
   * A java.sql.Types code; all fields are final and set only by the constructor.
   */
  public final int type;
  public final int size;
  public final int precision;
  public final int scale;

  public DataTypeInfo(int type, int size, int precision, int scale) {
    this.type = type;
    this.size = size;
    this.precision = precision;
    this.scale = scale;
  }
}
