package CyvoVel;

/**
 * A result set that a statement gave.
 */
public class PrimaryEntry {
  /**
   * Set once when the entry is made; this class only hands it back.
   */
  private final ResultSet resultSet;

  public PrimaryEntry(ResultSet resultSet) {
    this.resultSet = resultSet;
  }

  public ResultSet getResultSet() {
    return resultSet;
  }
}
