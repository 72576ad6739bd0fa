package CyvoVel;

import java.util.List;

/**
 * A field made of two nodes, a left and a right side.
 */
public class PairFieldNode extends FieldNode {
  /**
   * Left comes before right, so child visits and the SQL text keep the written order of the two
   * sides.
   */
  private final QueryNode left;
  private final QueryNode right;

  public PairFieldNode(QueryNode left, QueryNode right) {
    this.left = left;
    this.right = right;
  }

  public QueryNode getLeft() {
    return left;
  }

  public QueryNode getRight() {
    return right;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    addChild(children, left);
    addChild(children, right);
  }

  @Override
  public String toSql() {
    // The pair is written as an equation: sides a and b give "a = b".
    return left.toSql() + " = " + right.toSql();
  }
}
