package CyvoVel;

/**
 * The kind of a statement. GETDELETED asks for the records deleted from a table; EXECUTE calls a
 * procedure (EXEC, EXECUTE or CALL).
 */
public enum StatementType {
  /**
   * getName returns the constant's name(), so renaming a constant changes the SQL name given for
   * it.
   */
  SELECT, INSERT, UPDATE, DELETE, GETDELETED, EXECUTE
}
