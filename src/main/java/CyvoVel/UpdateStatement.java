package CyvoVel;

/**
 * UPDATE table SET column = value, ... [WHERE ...]; each column holds its value.
 */
public class UpdateStatement extends SqlStatement {

  @Override
  public StatementType getStatementType() {
    return StatementType.UPDATE;
  }

  @Override
  public NodeList<SortItem> getFields() {
    return getColumns();
  }

  /** The sub-select of the WHERE clause (... WHERE Id IN (SELECT ...)), or null. */
  public SelectStatement getSelect() {
    return findSelect(getCriteria());
  }

  @Override
  public String toSql() {
    StringBuilder sets = new StringBuilder();
    for (SortItem column : getColumns()) {
      // Only columns after the first get a comma. A column without a value node is written as
      // NULL, for example "a = 1, b = NULL".
      sets.append(sets.length() == 0 ? "" : ", ").append(column.toSql()).append(" = ")
        .append(column.getValueNode() == null ? "NULL" : column.getValueNode().toSql());
    }
    return "UPDATE " + getTable().toSql() + " SET " + sets + whereSql();
  }
}
