package CyvoVel;

import java.util.Map;

/**
 * A column named in a statement, optionally qualified with a table of the FROM clause (the
 * TableReference itself, so its name and alias are both known).
 */
public class ColumnReference extends SortItem {

  public ColumnReference(TableReference table, String name, String alias, Map<String, String> attributes) {
    super(table, name, alias, attributes);
  }

  public ColumnReference(TableReference table, String name, Map<String, String> attributes) {
    super(table, name, null, attributes);
  }

  @Override
  public String toSql() {
    String column = quoteName(getName());
    TableReference table = getTable();
    if (table == null) {
      return column;
    }
    // The alias is used when there is one, because after "FROM t AS a" the table is known only as
    // a; with alias a and column id this gives a.id, each part quoted.
    return quoteName(table.hasAlias() ? table.getAlias() : table.getName()) + "." + column;
  }
}
