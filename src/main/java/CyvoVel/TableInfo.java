package CyvoVel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table's or a procedure's info: its name, description, columns (for a procedure, its result
 * columns), procedure inputs, and the name/value attributes that tell more of it (appid, spaceid,
 * IsSubtable, other:ishidden, ...).
 */
public class TableInfo {
  private final String tableName;
  private final String description;
  /**
   * Names ignore case, so "IsSubtable" and "issubtable" are one attribute; a later duplicate
   * replaces the earlier value.
   */
  private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final ColumnRegistry columns = new ColumnRegistry();
  private final ColumnRegistry inputs = new ColumnRegistry();

  /**
   * attributes holds names and values in turn: name1, value1, name2, value2, ... catalogName,
   * schemaName, tableType, id and readOnly are taken for AppTableCollector's argument list; nothing
   * reads them.
   */
  public TableInfo(String catalogName, String schemaName, String tableName, String tableType,
                   String description, String id, boolean readOnly, List attributes) {
    this.tableName = tableName;
    this.description = description;
    if (attributes != null) {
      // Pairs are read only while both name and value are there, so an odd last element is
      // ignored.
      for (int i = 0; i + 1 < attributes.size(); i += 2) {
        // A name may be any object (null becomes "null"), but a value must be a String or the cast
        // throws ClassCastException.
        this.attributes.put(String.valueOf(attributes.get(i)), (String) attributes.get(i + 1));
      }
    }
  }

  public String getTableName() {
    return tableName;
  }

  public String getDescription() {
    return description;
  }

  /** An attribute by name, ignoring case, or null. */
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  public ColumnRegistry getColumns() {
    return columns;
  }

  /** A procedure's input parameters. */
  public ColumnRegistry getInputs() {
    return inputs;
  }
}
