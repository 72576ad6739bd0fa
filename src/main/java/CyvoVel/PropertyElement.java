package CyvoVel;

/**
 * An element of a property tree; a PropertyNode is one with children.
 */
interface PropertyElement {
}
