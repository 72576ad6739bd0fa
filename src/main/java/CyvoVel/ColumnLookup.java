package CyvoVel;

/**
 * The columns of the rows a statement's SELECT gives: names[i] is the i-th result column, columns[i]
 * the table column it is written to (the i-th target column of the statement, or the table column
 * of the i-th select item, or of that name).
 */
public class ColumnLookup {
  public final String[] names;
  public final Column[] columns;

  public ColumnLookup(ResultTable rows, NodeList<SortItem> selectColumns, NodeList<SortItem> targetColumns,
                      TableReference table, ConnectionInfo connection) throws CatalogException {
    ColumnRegistry registry = StatementNames.getColumnRegistry(connection, table.getName());
    names = rows.getColumnNames();
    columns = new Column[names.length];
    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      // A target column wins over a select item; a position past both lists keeps the result
      // column's own name.
      if (targetColumns != null && i < targetColumns.size()) {
        name = targetColumns.get(i).getName();
      } else if (selectColumns != null && i < selectColumns.size()) {
        name = selectColumns.get(i).getName();
      }
      // getColumn gives null when the table has no column of that name, so columns[i] may be null.
      columns[i] = registry.getColumn(name);
    }
  }
}
