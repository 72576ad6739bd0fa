package CyvoVel;

/**
 * A reference to a schema by its name as written: "catalog.schema" or "schema", each part
 * optionally in [ ], " " or ` ` quotes.
 */
public class SourceRef {
  /**
   * The name is kept exactly as written. Quotes and the dot are neither split nor removed here.
   */
  private final String name;

  public SourceRef(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
