package CyvoVel;

/**
 * An update count that a statement gave, with the rows its operation gave back for the records
 * it wrote (their keys).
 */
public class SecondaryEntry {
  private final int updateCount;
  private final ResultSet generatedKeys;

  public SecondaryEntry(int updateCount, ResultSet generatedKeys) {
    this.updateCount = updateCount;
    this.generatedKeys = generatedKeys;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public ResultSet getGeneratedKeys() {
    return generatedKeys;
  }
}
