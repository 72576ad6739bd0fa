package CyvoVel;

/**
 * The * of a select list, or t.* for the columns of one table.
 */
public class WildcardColumn extends ColumnReference {

  public WildcardColumn(TableReference table) {
    super(table, "*", null);
  }

  @Override
  public String toSql() {
    TableReference table = getTable();
    if (table == null) {
      return "*";
    }
    // The alias wins over the table name, as in "t.*".
    return quoteName(table.hasAlias() ? table.getAlias() : table.getName()) + ".*";
  }
}
