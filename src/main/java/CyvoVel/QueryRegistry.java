package CyvoVel;

/**
 * Registers a batch's statements with its connection: each is logged (level 3) when first added.
 */
public class QueryRegistry {

  public static void register(BatchQuery query, CatalogConnection connection) {
    // Each call writes one log line at level 3; nothing here keeps track of earlier calls.
    connection.log("Registered batch statement [" + query.getKey() + "]: " + query.getText(), 3);
  }
}
