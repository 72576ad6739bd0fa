package CyvoVel;

/**
 * A value that can stand in an ElementList, a list of them being one too.
 */
interface ValueElement {
}
