package CyvoVel;

import java.util.List;

/**
 * A field that can hold a value node: the value assigned to a column by INSERT, UPDATE or a
 * procedure call, or the value of a constant select-list item. Null while the field has no value.
 */
public abstract class ValueFieldNode extends FieldNode {
  /**
   * This stays null until setValueNode is called.
   */
  private SqlNode valueNode;

  public SqlNode getValueNode() {
    return valueNode;
  }

  public void setValueNode(SqlNode valueNode) {
    this.valueNode = valueNode;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // The value node is the only child this field adds.
    addChild(children, valueNode);
  }
}
