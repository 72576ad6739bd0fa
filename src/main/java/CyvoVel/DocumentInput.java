package CyvoVel;

/**
 * A document given to load as it is.
 */
interface DocumentInput {
}
