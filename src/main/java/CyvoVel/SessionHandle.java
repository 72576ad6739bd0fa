package CyvoVel;

/**
 * The handle of a session, as Context holds it.
 */
interface SessionHandle {
}
