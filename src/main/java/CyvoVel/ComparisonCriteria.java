package CyvoVel;

import java.util.List;

/**
 * A comparison of two operands. The operator is as written: =, <>, !=, <, >, <=, >=, IN, LIKE, and
 * IS or IS NOT with a NULL right side.
 */
public class ComparisonCriteria extends QueryNode implements Criteria {
  private final Criteria left;
  private final String operator;
  private final Criteria right;

  public ComparisonCriteria(Criteria left, String operator, Criteria right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Criteria getLeft() {
    return left;
  }

  public String getOperator() {
    return operator;
  }

  public Criteria getRight() {
    return right;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    addChild(children, left);
    addChild(children, right);
  }

  @Override
  public String toSql() {
    // A subquery on the right is wrapped in parentheses, as in "x IN (SELECT ...)"; other operands
    // are written as they render themselves.
    String rightSql = right instanceof SelectStatement ? "(" + right.toSql() + ")" : right.toSql();
    return left.toSql() + " " + operator + " " + rightSql;
  }
}
