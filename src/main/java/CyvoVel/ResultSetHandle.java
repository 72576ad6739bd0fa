package CyvoVel;

/**
 * The handle of a result set, as Context holds it.
 */
interface ResultSetHandle {
}
