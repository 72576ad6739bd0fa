package CyvoVel;

/**
 * The engine a LoadTask loads into.
 */
interface LoadEngine {
}
