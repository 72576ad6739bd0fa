package CyvoVel;

/**
 * A procedure as the session lists it: where it stands and its script info (inputs and result
 * columns).
 */
public class ProcedureInfo {
  private final String catalogName;
  private final String schemaName;
  private final TableInfo info;

  /**
   * Nothing is checked: catalog and schema names are kept as given, null included.
   */
  public ProcedureInfo(String catalogName, String schemaName, TableInfo info) {
    this.catalogName = catalogName;
    this.schemaName = schemaName;
    this.info = info;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public TableInfo getInfo() {
    return info;
  }
}
