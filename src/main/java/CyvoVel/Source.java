package CyvoVel;

/**
 * Where a schema reader reads a schema from.
 */
interface Source {
}
