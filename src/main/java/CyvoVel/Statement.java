package CyvoVel;

/**
 * A statement opened on a session (not java.sql.Statement): the connection info it was opened with
 * and the query it runs next.
 */
public class Statement {
  private final ConnectionInfo info;
  private Query query;
  /**
   * False from construction.
   */
  private boolean closed;

  public Statement(ConnectionInfo info) {
    this.info = info;
  }

  public ConnectionInfo getConnectionInfo() {
    return info;
  }

  public Query getQuery() {
    return query;
  }

  public void setQuery(Query query) {
    this.query = query;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    // This only sets the flag. The query and connection info stay, and closing twice changes
    // nothing.
    closed = true;
  }
}
