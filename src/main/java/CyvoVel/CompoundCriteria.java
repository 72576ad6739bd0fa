package CyvoVel;

import java.util.List;

/**
 * Two conditions joined by AND or OR.
 */
public class CompoundCriteria extends QueryNode implements Criteria {
  private final LogicalOperator operator;
  private final Criteria left;
  private final Criteria right;

  public CompoundCriteria(LogicalOperator operator, Criteria left, Criteria right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Criteria getLeft() {
    return left;
  }

  public Criteria getRight() {
    return right;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // Left before right, the order the operands appear in the SQL.
    addChild(children, left);
    addChild(children, right);
  }

  @Override
  public String toSql() {
    // Each pair is wrapped in parentheses, so nesting keeps its grouping: "(a AND (b OR c))". Any
    // operator other than And prints OR.
    return "(" + left.toSql() + (operator == LogicalOperator.And ? " AND " : " OR ") + right.toSql() + ")";
  }
}
