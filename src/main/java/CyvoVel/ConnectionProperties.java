package CyvoVel;

/**
 * Connection properties read by name.
 */
public interface ConnectionProperties {
  /**
   * ConnectionInfo matches the name ignoring case and returns null when the property is not given.
   */
  String getProperty(String name);
}
