package CyvoVel;

/**
 * Told of the changes of a schema tree's node (SchemaNode.setListener).
 */
interface Listener {
}
