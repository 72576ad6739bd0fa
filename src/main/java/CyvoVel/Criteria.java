package CyvoVel;

/**
 * A node that can stand in a WHERE tree: a condition (comparison, AND/OR, NOT), or an operand of a
 * comparison (a column, a value, a value list, a function call, a sub-select).
 */
public interface Criteria extends SqlNode {
}
