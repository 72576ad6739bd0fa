package CyvoVel;

/**
 * A schema, and the catalog it is in (null when none is named).
 */
public class Schema {
  /**
   * Null when the source named only the schema.
   */
  private final String catalog;
  private final String name;

  public Schema(String catalog, String name) {
    this.catalog = catalog;
    this.name = name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getName() {
    return name;
  }
}
