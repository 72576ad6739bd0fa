package CyvoVel;

/**
 * One column of a table's index, as the SYS_INDEXES table gives it.
 */
public class IndexInfo {
  /**
   * A multi-column index gives one IndexInfo per column, all with the same indexName and told
   * apart by position.
   */
  private final String tableName;
  private final String indexName;
  private final String columnName;
  private final boolean unique;
  private final int position;
  private final String sortOrder;

  /**
   * Values are taken as given; nothing is checked.
   */
  public IndexInfo(String tableName, String indexName, String columnName, boolean unique, int position, String sortOrder) {
    this.tableName = tableName;
    this.indexName = indexName;
    this.columnName = columnName;
    this.unique = unique;
    this.position = position;
    this.sortOrder = sortOrder;
  }

  public String getTableName() {
    return tableName;
  }

  public String getIndexName() {
    return indexName;
  }

  public String getColumnName() {
    return columnName;
  }

  public boolean isUnique() {
    return unique;
  }

  public int getPosition() {
    return position;
  }

  public String getSortOrder() {
    return sortOrder;
  }
}
