package CyvoVel;

/**
 * One column of a table's primary key: its position in the key (from 1).
 */
public class PrimaryKeyInfo {
  private final Column column;
  /**
   * The position within a composite key; any int is kept as given.
   */
  private final int keySeq;

  public PrimaryKeyInfo(Column column, int keySeq) {
    this.column = column;
    this.keySeq = keySeq;
  }

  public Column getColumn() {
    return column;
  }

  public int getKeySeq() {
    return keySeq;
  }
}
