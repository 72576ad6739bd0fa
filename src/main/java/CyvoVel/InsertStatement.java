package CyvoVel;

import java.util.List;

/**
 * INSERT INTO table (columns) VALUES (values), each column holding its value; or INSERT INTO
 * table (columns) SELECT ..., the columns then without values.
 */
public class InsertStatement extends SqlStatement {
  private SelectStatement select;

  @Override
  public StatementType getStatementType() {
    return StatementType.INSERT;
  }

  @Override
  public NodeList<SortItem> getFields() {
    return getColumns();
  }

  /** The SELECT that gives the rows, or null for VALUES. */
  public SelectStatement getSelect() {
    return select;
  }

  public void setSelect(SelectStatement select) {
    this.select = select;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    super.collectChildren(children);
    addChild(children, select);
  }

  @Override
  public String toSql() {
    StringBuilder names = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (SortItem column : getColumns()) {
      // Names go through quoteName; the first takes no comma before it.
      names.append(names.length() == 0 ? "" : ", ").append(quoteName(column.getName()));
      // A column without a value node is written as NULL, so VALUES keeps one entry per name.
      values.append(values.length() == 0 ? "" : ", ")
        .append(column.getValueNode() == null ? "NULL" : column.getValueNode().toSql());
    }
    // With a SELECT, its SQL takes the place of VALUES (...).
    return "INSERT INTO " + getTable().toSql() + " (" + names + ") "
      + (select != null ? select.toSql() : "VALUES (" + values + ")");
  }
}
