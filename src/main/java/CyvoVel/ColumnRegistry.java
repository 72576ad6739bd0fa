package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of one table in their order, found by position or by name ignoring case.
 */
public class ColumnRegistry {
  private final List<Column> columns = new ArrayList<Column>();

  public void add(Column column) {
    columns.add(column);
  }

  public int getColumnCount() {
    return columns.size();
  }

  public Column getColumn(int index) {
    return columns.get(index);
  }

  /** The first column of that name, ignoring case, or null. */
  public Column getColumn(String name) {
    // Linear scan: with duplicate names the first one added wins, and a null name matches nothing.
    for (Column c : columns) {
      if (c.getColumnName().equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  public List<Column> getColumns() {
    // This is the live list, so changes made through it change the registry.
    return columns;
  }

  public boolean isEmpty() {
    return columns.isEmpty();
  }
}
