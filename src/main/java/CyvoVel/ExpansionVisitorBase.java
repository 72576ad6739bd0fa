package CyvoVel;

import java.util.ArrayList;

/**
 * A pass over the select list of a statement: each item for which shouldExpand holds is handed to
 * expandNode, which may put other items in its place.
 */
abstract class ExpansionVisitorBase {
  protected final ExpansionMode mode;
  protected QueryContext context;

  protected ExpansionVisitorBase(ExpansionMode mode, QueryContext context) {
    this.mode = mode;
    this.context = context;
  }

  protected abstract void expandNode(QueryNode node);

  protected abstract boolean shouldExpand(QueryNode node);

  /** Whether the node is an item this mode expands: a * or t.*, or an item whose value is a literal. */
  protected boolean isExpandable(QueryNode node) {
    if (mode == ExpansionMode.ExpandAsterisk) {
      return node instanceof WildcardColumn;
    }
    // A column reference or function call is never expanded in ConstantColumn mode, whatever its
    // value node.
    return node instanceof SortItem && !(node instanceof ColumnReference) && !(node instanceof FunctionCall)
      && ((SortItem) node).getValueNode() instanceof LiteralValue;
  }

  /** Runs the pass over the statement's select list. */
  public void run() {
    ExpressionList<SortItem> columns = context.getStatement().getColumns();
    // A statement without a select list is left alone.
    if (columns == null) {
      return;
    }
    // Runs over a copy because expandNode may replace items in the list.
    for (SortItem item : new ArrayList<SortItem>(columns)) {
      if (shouldExpand(item)) {
        expandNode(item);
      }
    }
  }
}
