package CyvoVel;

/**
 * The columns of the rows of a result.
 */
public class RowSchema {
  private final Column[] columns;

  public RowSchema(Column[] columns) {
    this.columns = columns;
  }

  public Column[] getColumns() {
    return columns;
  }

  /**
   * The column an item of a statement names: by its alias, or its name when it has none, against
   * the columns' labels, ignoring case; null when there is none.
   */
  public Column findColumn(SortItem item) {
    // The alias wins, so for SELECT a AS b only the label b matches.
    String name = item.hasAlias() ? item.getAlias() : item.getName();
    for (Column column : columns) {
      if (PlatformUtils.equalsIgnoreCase(name, column.getLabel())) {
        return column;
      }
    }
    // When labels repeat, the first matching column is the one returned.
    return null;
  }
}
