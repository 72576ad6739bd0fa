package CyvoVel;

/**
 * A key of a table that other tables' foreign keys refer to. Kintone tables have none, so the
 * session gives none.
 */
public final class ExportedKeyInfo {
  /**
   * Never instantiated.
   */
  private ExportedKeyInfo() {
  }
}
