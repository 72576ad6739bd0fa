package CyvoVel;

/**
 * A record an engine has loaded.
 */
interface LoadRecord {
}
