package CyvoVel;

/**
 * What every node of a schema tree is; SchemaNode tells the rest.
 */
interface SchemaNodeBase {
}
