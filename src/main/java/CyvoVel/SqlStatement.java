package CyvoVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts every statement kind has: its table, its columns (select list, target columns or
 * arguments) and its WHERE tree.
 */
public abstract class SqlStatement extends QueryNode {
  private TableReference table;
  private Criteria criteria;
  /**
   * Never null. The list exists from construction and is filled in place, so callers add to it
   * rather than replace it.
   */
  private final ExpressionList<SortItem> columns = new ExpressionList<SortItem>();

  public abstract StatementType getStatementType();

  @Override
  public TableReference getTable() {
    return table;
  }

  public void setTable(TableReference table) {
    this.table = table;
  }

  @Override
  public ExpressionList<SortItem> getColumns() {
    return columns;
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  public void setCriteria(Criteria criteria) {
    this.criteria = criteria;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // The order of children is the columns, then the table, then WHERE. findSelect therefore
    // returns a SELECT in the select list before one in the table or WHERE.
    addChild(children, columns);
    addChild(children, table);
    addChild(children, criteria);
  }

  /** The first SELECT found under a node, or null. */
  protected static SelectStatement findSelect(Object node) {
    // A SELECT is returned before its own children are searched, so the outermost one found
    // depth-first wins.
    if (node instanceof SelectStatement) {
      return (SelectStatement) node;
    }
    if (node instanceof QueryNode) {
      List<QueryNode> children = new ArrayList<QueryNode>();
      ((QueryNode) node).collectChildren(children);
      for (QueryNode child : children) {
        SelectStatement found = findSelect(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** " WHERE ..." or nothing. */
  protected String whereSql() {
    // The leading space lets the result be appended directly after the table text.
    return criteria == null ? "" : " WHERE " + criteria.toSql();
  }
}
