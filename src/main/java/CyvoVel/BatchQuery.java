package CyvoVel;

/**
 * A statement added to a batch: its text, its kind and the table it names. A prepared statement's
 * text is its key; the same text is registered once per batch.
 */
public class BatchQuery {
  private final String text;
  /**
   * The key identifies the statement within a batch; a query whose key is already registered is
   * not registered again.
   */
  private final String key;
  private final StatementType type;
  private final TableInfo table;

  public BatchQuery(String text, String key, StatementType type, TableInfo table) {
    this.text = text;
    this.key = key;
    this.type = type;
    this.table = table;
  }

  public String getText() {
    return text;
  }

  public String getKey() {
    return key;
  }

  public StatementType getType() {
    return type;
  }

  /** The query is its own statement: it gives its table and its text. */
  public BatchQuery getStatement() {
    return this;
  }

  public TableInfo getTable() {
    return table;
  }

  @Override
  public String toString() {
    return text;
  }
}
