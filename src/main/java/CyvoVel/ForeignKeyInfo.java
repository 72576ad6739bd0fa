package CyvoVel;

/**
 * A foreign key of a table. Kintone tables have none, so the session gives none.
 */
public final class ForeignKeyInfo {
  /**
   * Private, so no instance can be made outside this class.
   */
  private ForeignKeyInfo() {
  }
}
