package CyvoVel;

/**
 * DELETE FROM table [WHERE ...].
 */
public class DeleteStatement extends SqlStatement {

  @Override
  public StatementType getStatementType() {
    return StatementType.DELETE;
  }

  /** The sub-select of the WHERE clause (... WHERE Id IN (SELECT ...)), or null. */
  public SelectStatement getSelect() {
    return findSelect(getCriteria());
  }

  @Override
  public String toSql() {
    // whereSql is appended directly, so it must bring its own leading space, or be empty when
    // there is no WHERE clause.
    return "DELETE FROM " + getTable().toSql() + whereSql();
  }
}
