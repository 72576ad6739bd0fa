package CyvoVel;

/**
 * Which select-list items an expansion pass replaces: * and t.*, or items that are values.
 */
public enum ExpansionMode {
  /**
   * ExpandAsterisk replaces * and t.*; ConstantColumn replaces items whose value is a literal.
   */
  ExpandAsterisk, ConstantColumn
}
