package CyvoVel;

/**
 * The handle of a statement, as Context holds it.
 */
interface StatementHandle {
}
