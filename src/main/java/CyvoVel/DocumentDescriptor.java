package CyvoVel;

/**
 * A document to load, as DbUtil finds it by name.
 */
interface DocumentDescriptor {
}
