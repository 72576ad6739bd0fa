package CyvoVel;

/**
 * An operation that describes the columns of the table its context names.
 */
public interface SchemaProvider {
  String prepareStatement();

  void init(ExecutionContext context) throws CatalogException;
}
