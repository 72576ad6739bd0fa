package CyvoVel;

/**
 * A record, row or table that a statement names does not exist.
 */
public class NotFoundException extends CatalogException {
  public NotFoundException(String message) {
    // Always carries the code NotFound, together with the given message.
    super("NotFound", message);
  }
}
