package CyvoVel;

/**
 * Runs one request described by a RequestDocument; its response rows go to the document's row
 * handler.
 */
public interface RequestHandler {
  void execute(RequestDocument request) throws CatalogException;

  String getDescription();

  /**
   * Called for the request as it is made; ResponseWriter's handler does nothing here.
   */
  void onRequest(RequestDocument request) throws CatalogException;
}
