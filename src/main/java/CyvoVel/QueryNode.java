package CyvoVel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The base of the nodes of a parsed statement. The statement parts (table, select list, fields,
 * WHERE tree) are read through this type; a node that has no such part gives null or an empty list.
 */
public abstract class QueryNode implements SqlNode {
  /**
   * A letter or underscore, then letters, digits or underscores.
   */
  private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  /** The table of a statement, or the table a column is qualified with; null when there is none. */
  public TableReference getTable() {
    return null;
  }

  public String getTableName() {
    TableReference table = getTable();
    return table == null ? null : table.getName();
  }

  /** The select list of a SELECT, or the target columns of an INSERT or UPDATE. */
  public ExpressionList<SortItem> getColumns() {
    return null;
  }

  /** The column = value fields of an INSERT, UPDATE or procedure call. */
  public NodeList<SortItem> getFields() {
    // A fresh empty list rather than null, so callers can iterate without a check.
    return new NodeList<SortItem>();
  }

  /** The WHERE tree, or null. */
  public Criteria getCriteria() {
    return null;
  }

  /** Adds the nodes directly under this one, in statement order. */
  protected void collectChildren(List<QueryNode> children) {
  }

  /** Hands each node directly under this one to the visitor. */
  public void accept(ChildVisitor visitor) {
    // The children are collected anew on each call.
    List<QueryNode> children = new ArrayList<QueryNode>();
    collectChildren(children);
    for (QueryNode child : children) {
      visitor.visitChild(child);
    }
  }

  /** Adds a node, or the nodes of a list, to the children; anything else is left out. */
  protected static void addChild(List<QueryNode> children, Object node) {
    if (node instanceof QueryNode) {
      children.add((QueryNode) node);
    } else if (node instanceof Collection) {
      for (Object item : (Collection<?>) node) {
        addChild(children, item);
      }
    }
  }

  /** A name as SQL: in brackets unless it is a plain identifier. */
  static String quoteName(String name) {
    // A ] inside the name is doubled: a]b gives [a]]b], and "my col" gives [my col].
    return PLAIN_NAME.matcher(name).matches() ? name : "[" + name.replace("]", "]]") + "]";
  }

  @Override
  public String toString() {
    return toSql();
  }
}
