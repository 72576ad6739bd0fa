package CyvoVel;

import java.util.List;

/**
 * NOT of a condition; also how NOT IN and NOT LIKE are held.
 */
public class NotCriteria extends QueryNode implements Criteria {
  private final Criteria operand;

  public NotCriteria(Criteria operand) {
    this.operand = operand;
  }

  public Criteria getOperand() {
    return operand;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    addChild(children, operand);
  }

  @Override
  public String toSql() {
    // No parentheses are added; the operand's SQL follows NOT as it is, for example "NOT a = 1".
    return "NOT " + operand.toSql();
  }
}
