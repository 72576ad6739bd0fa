package CyvoVel;

/**
 * An operation of a batch, for its summary: its position in the batch and its table.
 */
class BatchOperation {
  /**
   * The operation's position within its batch, which identifies it in the batch summary.
   */
  int index;
  TableInfo table;

  BatchOperation(int index, TableInfo table) {
    this.index = index;
    this.table = table;
  }
}
