package CyvoVel;

import java.util.List;

/**
 * A call of a function by name, with its arguments: CHARINDEX('a', Name), COUNT(*).
 */
public class FunctionCall extends SortItem {
  private final ExpressionList<SqlNode> arguments;

  public FunctionCall(String name, ExpressionList<SqlNode> arguments) {
    // Only the name is passed on; the other parts of the SortItem stay null.
    super(null, name, null, null);
    // A null list becomes empty, so toSql and collectChildren never see null: COUNT with no
    // arguments prints as "COUNT()".
    this.arguments = arguments == null ? new ExpressionList<SqlNode>() : arguments;
  }

  public ExpressionList<SqlNode> getArguments() {
    return arguments;
  }

  @Override
  protected void collectChildren(List<QueryNode> children) {
    // The arguments are listed before the children of the base class.
    addChild(children, arguments);
    super.collectChildren(children);
  }

  @Override
  public String toSql() {
    StringBuilder sql = new StringBuilder(getName()).append('(');
    for (int i = 0; i < arguments.size(); i++) {
      sql.append(i == 0 ? "" : ", ").append(arguments.get(i).toSql());
    }
    return sql.append(')').toString();
  }
}
