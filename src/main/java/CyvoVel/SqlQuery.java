package CyvoVel;

import java.util.List;

/**
 * A parsed statement text: the statement tree, its kind, and its ? parameters to bind values to.
 * A text with no statement in it gives an empty query.
 */
public class SqlQuery {
  private final String text;
  private final SqlStatement statement;
  private final List<ParameterValue> parameters;

  SqlQuery(String text, SqlStatement statement, List<ParameterValue> parameters) {
    this.text = text;
    this.statement = statement;
    this.parameters = parameters;
  }

  public SqlStatement getStatement() {
    return statement;
  }

  public StatementType getStatementType() {
    // An empty query has no statement, so its type is null rather than an exception.
    return statement == null ? null : statement.getStatementType();
  }

  public boolean isEmpty() {
    return statement == null;
  }

  /** The statement when it is an INSERT, else null. */
  public InsertStatement getInsert() {
    return statement instanceof InsertStatement ? (InsertStatement) statement : null;
  }

  public UpdateStatement getUpdate() {
    return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
  }

  public DeleteStatement getDelete() {
    return statement instanceof DeleteStatement ? (DeleteStatement) statement : null;
  }

  public int getParameterCount() {
    return parameters.size();
  }

  /** Binds a value to the ? parameter at that position, from 1. */
  public void setParameter(int index, Object value) throws CatalogException {
    // Positions run from 1. Both 0 and anything past the count are refused here, before the list
    // is indexed.
    if (index < 1 || index > parameters.size()) {
      throw new CatalogException("InvalidParameter", "The parameter index " + index
        + " is out of range; the statement has " + parameters.size() + " parameters.");
    }
    // Position 1 is list element 0.
    parameters.get(index - 1).bind(value);
  }
}
