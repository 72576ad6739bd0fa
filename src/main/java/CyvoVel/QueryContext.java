package CyvoVel;

import java.util.Hashtable;

/**
 * What the passes over a statement work with: the statement and the columns of its tables, keyed
 * by lower-case table name (as DataConnection.getColumnRegistries gives them).
 */
public class QueryContext {
  private final QueryNode statement;
  private final Hashtable<String, ColumnRegistry> registries;

  public QueryContext(QueryNode statement, Hashtable<String, ColumnRegistry> registries) {
    this.statement = statement;
    // With no registries given, every lookup finds nothing rather than failing.
    this.registries = registries == null ? new Hashtable<String, ColumnRegistry>() : registries;
  }

  public QueryNode getStatement() {
    return statement;
  }

  /** The columns of a table, or null when none are known. */
  public ColumnRegistry getColumnRegistry(String tableName) {
    // The key is lower-cased, so any spelling of the name finds the entry; the map's keys must
    // therefore be lower case.
    return tableName == null ? null : registries.get(tableName.toLowerCase());
  }
}
