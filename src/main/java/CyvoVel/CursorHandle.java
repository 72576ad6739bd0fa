package CyvoVel;

/**
 * The handle of a cursor, as Context holds it.
 */
interface CursorHandle {
}
