package CyvoVel;

/**
 * A list of expressions: a select list, the arguments of a function, or the value list of IN.
 */
public class ExpressionList<T> extends NodeList<T> implements Criteria {

  /**
   * The items as values, for a value list. An item that is not a value (a column, a function
   * call) is given as a value of type UNKNOWN holding its SQL text.
   */
  public LiteralValue[] getItems() {
    LiteralValue[] items = new LiteralValue[size()];
    for (int i = 0; i < items.length; i++) {
      Object item = get(i);
      // Non-literal items must be SqlNodes; their SQL text becomes an UNKNOWN value.
      items[i] = item instanceof LiteralValue ? (LiteralValue) item
        : new LiteralValue(ValueType.UNKNOWN, ((SqlNode) item).toSql());
    }
    return items;
  }

  @Override
  public String toSql() {
    StringBuilder sql = new StringBuilder("(");
    for (int i = 0; i < size(); i++) {
      // Example: items 1 and 'a' give "(1, 'a')"; an empty list gives "()".
      sql.append(i == 0 ? "" : ", ").append(((SqlNode) get(i)).toSql());
    }
    return sql.append(')').toString();
  }
}
