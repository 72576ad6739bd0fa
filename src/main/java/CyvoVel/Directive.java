package CyvoVel;

/**
 * A directive of the script language (rsb:import ...): set up from its element, carried out when
 * the script is processed, and written back as script text.
 */
public interface Directive {
  void process(ProcessingContext ctx) throws CatalogException;

  String getName();

  /**
   * Writes the directive back as script text, the reverse of setting it up.
   */
  void writeTo(OutputWriter writer) throws CatalogException;
}
