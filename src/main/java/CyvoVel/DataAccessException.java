package CyvoVel;

/**
 * Reading the rows a statement works on failed.
 */
public class DataAccessException extends CatalogException {
  public DataAccessException(String message) {
    // Always reported under the code DataAccess.
    super("DataAccess", message);
  }
}
