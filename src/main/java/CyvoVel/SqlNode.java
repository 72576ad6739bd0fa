package CyvoVel;

/**
 * A node of a parsed statement: a statement, a part of a clause, or an expression.
 */
public interface SqlNode {
  /** The node written back as SQL text. */
  String toSql();
}
