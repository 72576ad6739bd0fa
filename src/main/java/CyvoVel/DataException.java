package CyvoVel;

/**
 * An error reading or producing a result's data.
 */
public class DataException extends CatalogException {
  public DataException(String code, String message) {
    // The code is passed through to CatalogException as given.
    super(code, message);
  }
}
