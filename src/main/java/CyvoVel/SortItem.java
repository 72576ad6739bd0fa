package CyvoVel;

import java.util.Map;

/**
 * An item of a select list, of ORDER BY, or of a field list: a column, a function call, or a value
 * given as a column (SELECT 'x' AS Tag). It has a name, an optional alias, the table it is
 * qualified with, and, in ORDER BY, a direction.
 */
public class SortItem extends ValueFieldNode implements Criteria {
  private final TableReference table;
  private String name;
  private String alias;
  private final Map<String, String> attributes;
  private boolean descending;

  /**
   * The attributes map is kept as given and may be null.
   */
  protected SortItem(TableReference table, String name, String alias, Map<String, String> attributes) {
    this.table = table;
    this.name = name;
    this.alias = alias;
    this.attributes = attributes;
  }

  /** A select-list item that is a value and not a column; it has no name until one is given. */
  public SortItem(SqlNode value, String alias) {
    // A value item has no table, name or attributes, so getTable() returns null.
    this(null, null, alias, null);
    setValueNode(value);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public boolean hasAlias() {
    // An empty alias counts as none.
    return alias != null && alias.length() > 0;
  }

  @Override
  public TableReference getTable() {
    return table;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  /** Whether ORDER BY sorts this item from high to low. */
  public boolean isDescending() {
    return descending;
  }

  public void setDescending(boolean descending) {
    this.descending = descending;
  }

  @Override
  public String toSql() {
    // A value node takes precedence over the name.
    return getValueNode() == null ? quoteName(name) : getValueNode().toSql();
  }
}
