package CyvoVel;

import java.util.List;

/**
 * A table joined to the table before it: the kind of join (INNER, LEFT, RIGHT, FULL, CROSS), the
 * table, and its ON condition or USING columns.
 */
public class JoinClause extends QueryNode {
  private final String joinType;
  private final TableReference table;
  private final Criteria condition;
  private final ExpressionList<SortItem> usingColumns;
  private final String hints;

  public JoinClause(String joinType, TableReference table, Criteria condition,
                    ExpressionList<SortItem> usingColumns, String hints) {
    this.joinType = joinType;
    this.table = table;
    this.condition = condition;
    this.usingColumns = usingColumns;
    this.hints = hints;
  }

  public String getJoinType() {
    return joinType;
  }

  @Override
  public TableReference getTable() {
    return table;
  }

  public Criteria getCondition() {
    return condition;
  }

  public ExpressionList<SortItem> getUsingColumns() {
    return usingColumns;
  }

  public String getHints() {
    return hints;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // The USING columns are not children; only the table and the ON condition are.
    addChild(children, table);
    addChild(children, condition);
  }

  @Override
  public String toSql() {
    // The hints are not written. With both set, ON wins over USING, and with neither the join
    // stands alone, e.g. "CROSS JOIN t".
    String sql = joinType + " JOIN " + table.toSql();
    if (condition != null) {
      sql += " ON " + condition.toSql();
    } else if (usingColumns != null && !usingColumns.isEmpty()) {
      sql += " USING " + usingColumns.toSql();
    }
    return sql;
  }
}
