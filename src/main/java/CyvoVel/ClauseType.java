package CyvoVel;

/**
 * The part of a statement a SqlTreeRewriter is in: the select list, the column = value fields of
 * INSERT/UPDATE, the tables, the WHERE tree (and join conditions), or ORDER BY.
 */
public enum ClauseType {
  /**
   * ordinal() follows this order, so a constant added in between shifts the later ones.
   */
  COLUMNS, FIELDS, TABLES, WHERE, ORDER_BY
}
