package CyvoVel;

/**
 * Writes processed script text.
 */
public interface OutputWriter {
  /** Writes a directive by its name. */
  void writeDirective(String name) throws CatalogException;
}
