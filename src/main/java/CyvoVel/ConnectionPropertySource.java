package CyvoVel;

/**
 * A connection property table: 19 strings per property, laid end to end.
 */
public interface ConnectionPropertySource {
  /**
   * A flat array: property i starts at index i * 19.
   */
  String[] getConnectionProperties();
}
