package CyvoVel;

/**
 * Takes the rows of a response one by one, as they are parsed.
 */
public interface RecordHandler {
  /**
   * Called once per row, in the order the rows are parsed.
   */
  void handleRecord(ParameterRecord record) throws CatalogException;
}
