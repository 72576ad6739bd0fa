package CyvoVel;

/**
 * An item of a statement's field lists: a select-list item, a column given a value by INSERT or
 * UPDATE, or an argument of a procedure call.
 */
public abstract class FieldNode extends QueryNode {
}
