package CyvoVel;

/**
 * A procedure call: EXEC name arg = value, ..., EXECUTE name ?, ?, CALL name(...) or the JDBC
 * {call name(...)}. The table is the procedure; the fields are its arguments. An argument given by
 * position has no name: the procedure's inputs name it in their order.
 */
public class ExecuteStatement extends SqlStatement {

  @Override
  public StatementType getStatementType() {
    return StatementType.EXECUTE;
  }

  @Override
  public NodeList<SortItem> getFields() {
    return getColumns();
  }

  @Override
  public String toSql() {
    StringBuilder args = new StringBuilder();
    for (SortItem arg : getColumns()) {
      // One space comes before the first argument; after that, ", ". Example: EXEC p a = 1, 2.
      args.append(args.length() == 0 ? " " : ", ");
      // A positional argument has a null name and is written without "name =".
      if (arg.getName() != null) {
        args.append(quoteName(arg.getName())).append(" = ");
      }
      args.append(arg.getValueNode().toSql());
    }
    // Written as EXEC whichever form was parsed.
    return "EXEC " + getTable().toSql() + args;
  }
}
