package CyvoVel;

/**
 * An entry of an ItemList.
 */
interface Item {
}
