package CyvoVel;

/**
 * An expression of a planned query, with the metadata of the column it gives (null when none).
 */
public interface PhysicalExpression {
  /**
   * Callers must expect null here: not every expression has column metadata.
   */
  Column getColumn();
}
