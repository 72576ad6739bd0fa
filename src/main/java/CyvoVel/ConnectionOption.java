package CyvoVel;

/**
 * Driver options that ConnectionOptions sets for the whole process.
 */
public enum ConnectionOption {
  /**
   * ConnectionOptions finds these by constant name, ignoring case, so renaming a constant renames
   * the option.
   */
  DisableAutoCommitInBatch, ClientPagingMode
}
